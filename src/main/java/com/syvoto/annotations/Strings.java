/*
 * Static string helpers with no shared state: null and blank checks, MessageFormat wrappers that
 * turn their arguments into text first, splitting either by a tokenizer or by one character
 * without regular expressions, equality that tolerates null, trimming of chosen characters and a
 * search for the first of several characters. The private constructor keeps the class from being
 * instantiated.
 */
package com.syvoto.annotations;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;

/**
 * @deprecated For internal use only
 */
@Internal
@Deprecated
public class Strings {
  private Strings() {
  }

  public static boolean isNullOrEmpty(String string) {
    return string == null || string.length() == 0;
  }

  public static String format2(String format, Object... args) {
    int i = 0;
    String[] arr = new String[args.length];
    while (i < args.length) {
      // Each argument becomes its String.valueOf text before formatting, so null prints as "null"
      // and a number in a plain {0} placeholder is not grouped or localized by MessageFormat.
      arr[i] = String.valueOf(args[i]);
      ++i;
    }
    return MessageFormat.format(format, (Object[]) arr);
  }

  public static String formatWithLocale(Locale locale, String format, Object... args) {
    int i = 0;
    String[] arr = new String[args.length];
    while (i < args.length) {
      arr[i] = String.valueOf(args[i]);
      ++i;
    }
    return new MessageFormat(format, locale).format(arr);
  }

  public static boolean isNullOrWhiteSpace(String s) {
    return s == null || s.length() == 0 || s.trim().length() == 0;
  }

  public static String[] splitWith(String s, char[] separator, SplitOptions options) {
    StringTokenizer st = new StringTokenizer(s, new String(separator), /* retDelims: */ true);
    List<String> list = new ArrayList<>();
    String temp = "";
    while (st.hasMoreTokens()) {
      String token = st.nextToken();
      if (token.length() == 1 && containsChar(separator, token.charAt(0))) {
        if (options != SplitOptions.REMOVE_EMPTY_ENTRIES || temp.length() != 0) {
          list.add(temp);
        }
        temp = "";
      } else {
        temp = token;
      }
    }
    if (options != SplitOptions.REMOVE_EMPTY_ENTRIES || temp.length() != 0) {
      list.add(temp);
    }
    return list.toArray(new String[list.size()]);
  }

  public static String[] split(String s, char... separator) {
    return splitWith(s, separator, SplitOptions.REPORT_EMPTY_ENTRIES);
  }

  /**
   * Splits a string on the given character without using regular expressions.
   *
   * @param s string to split
   * @param toSplitOn character to split on
   * @return string array that represents the split string
   */
  @Internal
  public static String[] splitOnChar(String s, char toSplitOn) {
    // Count number elements in the output list
    int num = 0;
    for (int i = s.length() - 1; i >= 0; --i) {
      if (s.charAt(i) == toSplitOn) {
        ++num;
      }
    }
    // There is always one more part than separators: "a,,b," split on ',' counts 3 separators and
    // yields "a", "", "b", "", because adjacent and trailing separators produce empty strings.
    String[] a = new String[num + 1];
    int outputAt = 0;

    // No separator in the string
    if (num == 0) {
      a[outputAt] = s;
      return a;
    }

    int startAt = 0;
    for (int i = 0; i < s.length(); ++i) {
      if (s.charAt(i) == toSplitOn) {
        if (i > startAt) {
          a[outputAt++] = s.substring(startAt, i);
        } else {
          a[outputAt++] = "";
        }
        startAt = i + 1;
      }
    }
    // The tail after the last separator is always added, and it is an empty string when the input
    // ends with a separator.
    if (s.length() > startAt) {
      a[outputAt++] = s.substring(startAt, s.length());
    } else {
      a[outputAt++] = "";
    }

    return a;
  }

  public static boolean notEquals(String a, String b) {
    // The identity test covers two nulls and the same instance first; after it, a null a means
    // unequal, since b must then be non-null.
    return a != b && (a == null || !a.equals(b));
  }

  public static boolean nullSafeEquals(String a, String b) {
    return a == b || (a != null && a.equals(b));
  }

  public static String toLowerInvariant(String s) {
    return s.toLowerCase(Cultures.invariant());
  }

  public static int indexOfAny(String s, char[] chars, int startIndex) {
    // Integer.MAX_VALUE marks that nothing has been found yet: for "abc", chars {'x','b'} and
    // start 0, 'x' gives -1 and is skipped, 'b' gives 1, so 1 is returned; with no hit at all the
    // result is -1.
    int userReturn = Integer.MAX_VALUE;
    for (char aChar : chars) {
      int index = s.indexOf(aChar, startIndex);
      // characters that do not occur must not hide the ones that do
      if (index >= 0) {
        userReturn = Math.min(index, userReturn);
      }
    }
    if (userReturn != Integer.MAX_VALUE) {
      return userReturn;
    }
    return -1;
  }

  public static String trim(String s, char... chars) {
    int start = 0;
    while (start < s.length() && containsChar(chars, s.charAt(start))) {
      start++;
    }
    int last = s.length() - 1;
    // The condition last >= start keeps the back scan from crossing the front one: trimming '-'
    // from "--a-b--" gives start 2, last 4 and "a-b", and "---" gives the empty string.
    while (last >= start && containsChar(chars, s.charAt(last))) {
      last--;
    }
    return s.substring(start, last + 1);
  }

  private static boolean containsChar(char[] chars, char c) {
    for (char aChar : chars) {
      if (c == aChar) {
        return true;
      }
    }
    return false;
  }

  public static String substringOfLength(String s, int startIndex, int length) {
    // length counts from startIndex, so ("hello", 1, 3) gives "ell"; a range past the end throws
    // StringIndexOutOfBoundsException.
    return s.substring(startIndex, startIndex + length);
  }
}
