/*
 * Static helpers for string arrays: deduplicating, splitting by a character or a regex, breaking a
 * file name into path, prefix and suffix, concatenating and joining. Also checks for positive
 * integers and counts set bits through a 65536-entry lookup table that the two countBits methods
 * fill on first use. Further helpers check bit groups against limits, move bits to new positions,
 * and sum the positive entries of an array.
 */
package edu.fenmeno.genotype;

import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Utils
{

	public static String[] uniq(String[] in)
	{
		// A null or empty input gives null; an input made only of null or empty strings gives a
		// zero-length array.
		if (in == null || in.length == 0)
			return (null);
		int oldi, count;
		Integer oldCount;

		// Occurrence counts per string are stored for the comparator to read.
		HashMap<String, Integer> h = new HashMap<String, Integer>();
		for (int i = 0; i < in.length; i++)
		{
			String temp = in[i];
			if (temp == null || temp.length() <= 0)
				continue;
			if (h.containsKey(temp))
			{
				oldCount = h.get(temp);
				oldi = oldCount.intValue();
				count = oldi + 1;
			} else
			{
				count = 1;
			}
			h.put(temp, count);
		}

		ComparatorWithHash bycount = new CountFromHashComparator();
		bycount.setHash(h);
		// Output order follows CountFromHashComparator over those counts; strings the comparator
		// ranks equal keep only the first one seen.
		TreeSet<String> set = new TreeSet<String>(bycount);
		for (int i = 0; i < in.length; i++)
		{
			String temp = in[i];
			if (temp != null && temp.length() > 0 && !set.contains(temp))
			{
				set.add(temp);
			}
		}
		int nuniq = set.size();
		String[] out = new String[nuniq];
		Iterator<String> it = set.iterator();
		int i = 0;
		while (it.hasNext())
		{
			out[i++] = it.next();
		}
		return (out);
	}

	/**
	 * split source with character split_char. Most of the time this is a lot
	 * faster than the corresponding method in String.split, which uses a regular
	 * expression to describe the split character. We have written a new small
	 * splitRegexp method to split line matching arbitrary regular expressions
	 */
	public static String[] split(String source, char split_char)
	{
		int n = 0;
		String empty = "";

		// A null or empty source gives one empty string, not an empty array.
		if (source == null || source.length() == 0)
		{
			String[] ret = new String[1];
			ret[0] = empty;
			return (ret);
		}
		int len = source.length();
		// The first pass counts separators, so the array is exactly n+1 long: "a,,b," split on ','
		// gives ["a","","b",""].
		for (int i = 0; i < len; i++)
		{
			if (source.charAt(i) == split_char)
				n++;
		}
		String[] ret = new String[n + 1];
		int start = 0;
		n = 0;
		for (int i = 0; i < len; i++)
		{
			if (source.charAt(i) == split_char)
			{
				if (i > start)
				{
					ret[n] = source.substring(start, i);
				} else
				{
					ret[n] = empty;
				}
				start = i + 1;
				n++;
			}
		}
		// now just catch the last part
		if (len > start)
		{
			ret[n] = source.substring(start, len);
		} else
		{
			ret[n] = empty;
		}
		return (ret);
	}

	/**
	 * Compiles the regex on every call; for repeated splits, compile it once and call
	 * splitPattern.
	 */
	static public String[] splitRegexp(String source, String regexp)
	{
		Pattern separator = Pattern.compile(regexp);
		return (splitPattern(source, separator));
	}

	static public String[] splitPattern(String source, Pattern separator)
	{
		int n, start, stringStart, stop, len;
		String empty = "";
		if (source == null || source.length() == 0)
		{
			String[] ret = new String[1];
			ret[0] = empty;
			return (ret);
		}
		Matcher m = separator.matcher(source);
		n = 0;
		while (m.find())
		{
			n++;
		}
		// No match returns the whole source as the only element.
		if (n == 0)
		{
			String[] ret = new String[1];
			ret[0] = source;
			return (ret);
		}
		String[] ret = new String[n + 1];
		m.reset(source);
		len = source.length();
		n = 0;
		stringStart = 0;
		stop = -1;
		while (m.find())
		{
			start = m.start();
			// stop is the last index of the match, so the next piece starts at stop+1; with ":" on
			// "a::b", the adjacent matches give ["a","","b"].
			stop = m.end() - 1; // m works 1 char beyond end of group
			if (stop < -1)
				stop = len;
			if (start == stringStart)
			{ 
				ret[n] = empty;
			} else
			{
				ret[n] = source.substring(stringStart, start);
			}
			stringStart = stop + 1;
			n++;
		}
		if (len > stop + 1)
		{
			ret[n] = source.substring((stop + 1), len);
		} else
		{
			ret[n] = empty;
		}
		return (ret);
	}

	static public String[] splitFile(String filename)
	{
		// Separators are '/', ',' and '\'; lastMatch ends up just past the last one, so the path
		// keeps its trailing separator.
		Pattern filePat = Pattern.compile("[/,\\\\]");
		Matcher fileMatch = filePat.matcher(filename);
		int lastMatch = 0;
		while (fileMatch.find())
		{
			lastMatch = fileMatch.end();
		}
		String path = "", file = "", prefix = "", suffix = "";
		if (lastMatch < filename.length())
		{
			path = filename.substring(0, lastMatch);
			file = filename.substring(lastMatch);
			Pattern dotPat = Pattern.compile("\\.");
			Matcher dotMatch = dotPat.matcher(file);
			int dlastMatch = 0;
			while (dotMatch.find())
			{
				dlastMatch = dotMatch.end();
			}
			// The name splits at its last dot: "dir/name.tar.gz" gives path "dir/", prefix
			// "name.tar" and suffix "gz"; with no dot, the whole name is the prefix.
			if (dlastMatch > 0)
			{
				prefix = file.substring(0, dlastMatch - 1);
				suffix = file.substring(dlastMatch);
			} else
			{
				prefix = file;
			}
		} else
		{ // a path
			System.out.println(" no filename, just a path");
			path = filename;
		}
		String[] retString = new String[3];
		retString[0] = path;
		retString[1] = prefix;
		retString[2] = suffix;
		return (retString);
	}

	static public String[] append(String[] in1, String[] in2)
	{
		// When one side is null or empty, the other array itself is returned, which may be null.
		if (in2 == null || in2.length == 0)
			return (in1);
		else if (in1 == null || in1.length == 0)
			return (in2);
		else
		{
			String[] in12 = new String[in1.length + in2.length];
			for (int i = 0; i < in1.length; i++)
			{
				in12[i] = in1[i];
			}
			for (int i = 0; i < in2.length; i++)
			{
				in12[i + in1.length] = in2[i];
			}
			return (in12);
		}

	}
	
	public static String join(String joiner,String []in)
	{
		if(in==null || in.length==0)
			return("");
		// A single element is returned as is; a null element elsewhere is appended as "null".
		if(in.length==1)
			return(in[0]);
		StringBuffer concat=new StringBuffer(in[0]);
		for(int i=1;i<in.length;i++)
		{
			concat.append(joiner);
			concat.append(in[i]);
		}
		return(concat.toString());
	}

	public static boolean isAPosNumberGTZero(String integerAsSring)
	{
		int pos = -1;
		try
		{
			// null, "0", "-3" and "abc" all give false.
			pos = Integer.parseInt(integerAsSring);
		} catch (NumberFormatException ef)
		{
			return (false);
		}

		if (pos > 0)
		{
			return (true);
		} else
			return (false);
	}

	// lookup table with the number of set bits for every 16 bit value
	static int[] numbits = new int[256 * 256];
	/**
	 * Set once the table is filled; both countBits methods check it before reading.
	 */
	static boolean bits_initialized = false;

	private static void initializeNumBits()
	{
		for (int i = 0; i < numbits.length; i++)
		{
			int nb = 0;
			for (int k = i; k != 0; k >>>= 1)
			{
				if ((k & 0x1) == 1)
				{
					nb++;
				}
			}
			numbits[i] = nb;
		}
	}

	public static int countBits(int n)
	{
		if (!bits_initialized)
		{
			initializeNumBits();
			bits_initialized = true;
		}
		// Adds the counts for the two 16-bit halves; >>> avoids sign extension, so countBits(-1)
		// gives 16+16 = 32.
		return (numbits[(n & 0xFFFF)] + numbits[(n >>> 16) & 0xFFFF]);
	}

	public static int countBits(long n)
	{
		if (!bits_initialized)
		{
			initializeNumBits();
			bits_initialized = true;
		}
		return (numbits[((int) (n & 0xFFFFL))] + numbits[((int) ((n >>> 16) & 0xFFFFL))] + numbits[((int) ((n >>> 32) & 0xFFFFL))] + numbits[((int) ((n >>> 48) & 0xFFFFL))]);
	}

	/**
	 * The numbits parameter hides the static table. Bit groups are read from the low end of n,
	 * starting with the last entry: numbits {2,3}, numbitson {1,1} and n = 0b01111 take the low 3
	 * bits 111 (2 over), then 01 (0 over), returning 2.
	 */
	public static int tooManyBitsSetInMask(long n, int[] numbits,
			int[] numbitson)
	{
		if (numbits == null || numbitson == null)
			return (0);
		int nb, k;
		int nextra = 0;
		for (int i = numbits.length - 1; i >= 0; i--)
		{
			nb = 0;
			k = numbits[i];
			// Checked only when assertions are enabled; a zero width would otherwise consume no
			// bits.
			assert k != 0 : "Invalid number of bits in Utils.fitMask function";
			for (; k > 0; k--)
			{
				if ((n & 0x1L) == 1L)
				{
					nb++;
				}
				n >>>= 1;
			}
			int diff = nb - numbitson[i];
			if (diff > 0)
			{
				nextra += diff;
			}
		}
		return (nextra);
	}

	private final static int[] intbitmask = new int[]
	{ 0x1, 0x2, 0x4, 0x8, 0x10, 0x20, 0x40, 0x80, 0x100, 0x200, 0x400, 0x800,
			0x1000, 0x2000, 0x4000, 0x8000, 0x10000, 0x20000, 0x40000, 0x80000,
			0x100000, 0x200000, 0x400000, 0x800000, 0x1000000, 0x2000000,
			0x4000000, 0x8000000, 0x10000000, 0x20000000, 0x40000000,
			0x80000000 };

	private final static long[] longbitmask = new long[]
	{ 0x1L, 0x2L, 0x4L, 0x8L, 0x10L, 0x20L, 0x40L, 0x80L, 0x100L, 0x200L,
			0x400L, 0x800L, 0x1000L, 0x2000L, 0x4000L, 0x8000L, 0x10000L,
			0x20000L, 0x40000L, 0x80000L, 0x100000L, 0x200000L, 0x400000L,
			0x800000L, 0x1000000L, 0x2000000L, 0x4000000L, 0x8000000L,
			0x10000000L, 0x20000000L, 0x40000000L, 0x80000000L, 0x100000000L,
			0x200000000L, 0x400000000L, 0x800000000L, 0x1000000000L,
			0x2000000000L, 0x4000000000L, 0x8000000000L, 0x10000000000L,
			0x20000000000L, 0x40000000000L, 0x80000000000L, 0x100000000000L,
			0x200000000000L, 0x400000000000L, 0x800000000000L, 0x1000000000000L,
			0x2000000000000L, 0x4000000000000L, 0x8000000000000L,
			0x10000000000000L, 0x20000000000000L, 0x40000000000000L,
			0x80000000000000L, 0x100000000000000L, 0x200000000000000L,
			0x400000000000000L, 0x800000000000000L, 0x1000000000000000L,
			0x2000000000000000L, 0x4000000000000000L, 0x8000000000000000L };

	/**
	 * Copies bit fromBit[i] of n to bit toBit[i] and drops all other bits; fromBit {0,3}, toBit
	 * {2,1} and n = 0b1001 give 4|2 = 6. Each fromBit entry must be 0 to 63, and toBit must be at
	 * least as long as fromBit.
	 */
	public static long mapBits(int n, int[] fromBit, int[] toBit)
	{
		if (fromBit == null || toBit == null)
			return (n);
		long newval = 0L;
		for (int i = fromBit.length - 1; i >= 0; i--)
		{
			int diff = fromBit[i] - toBit[i];
			if (diff > 0)
			{
				newval |= ((n & longbitmask[fromBit[i]]) >>> diff);
			} else
			{
				if (diff < 0)
				{
					newval |= ((n & longbitmask[fromBit[i]]) << (-diff));
				} else
				{
					newval |= (n & longbitmask[fromBit[i]]);
				}
			}
		}
		return (newval);
	}

	/**
	 * Same mapping as the int version, applied to all 64 bits of n.
	 */
	public static long mapBits(long n, int[] fromBit, int[] toBit)
	{
		if (fromBit == null || toBit == null)
			return (n);
		long newval = 0L;
		for (int i = fromBit.length - 1; i >= 0; i--)
		{
			int diff = fromBit[i] - toBit[i];
			if (diff > 0)
			{
				newval |= ((n & longbitmask[fromBit[i]]) >>> diff);
			} else
			{
				if (diff < 0)
				{
					newval |= ((n & longbitmask[fromBit[i]]) << (-diff));
				} else
				{
					newval |= (n & longbitmask[fromBit[i]]);
				}
			}
		}
		return (newval);
	}

	/**
	 * Negative entries count as 0, so {3,-2,4} gives 7; a null array gives 0.
	 */
	public static int sumGT0(int[] intarr)
	{
		int totsum = 0;
		if (intarr == null)
			return (totsum);
		for (int i = 0; i < intarr.length; i++)
		{
			totsum += Math.max(0, intarr[i]);
		}
		return (totsum);
	}
}
