/*
 * Holds string constants that are each passed through decode once, when the class is first
 * initialized, plus a few values kept exactly as written. decode maps every ASCII letter and digit
 * to the next one, wrapping at 9, Z and z, and leaves all other characters alone. The result
 * always has the same length as the input. A null argument yields null, so message53 is null and
 * must be checked by anything that reads it.
 */
package com.syvoto.geom;

final class ResourceMessages
{
  /**
   * All decode calls run during class initialization, so the cost is paid once, on first use of
   * the class.
   */
  final static String message1 = decode("Hmuzkhc khbdmrd hmenqlzshnm");

  final static String message2 = decode("Khbdmrd bzmmns ad trdc vhsg duzktzshnm udqrhnm");

  final static String message3 = decode("Duzktzshnm khbdmrd bzmmns ad trdc vhsg etkk udqrhnm");

  final static String message4 = decode("tmkhlhsdc");

  final static String message5 = decode("mn dwohqzshnm czsd");

  final static String message6 = decode("Sghr khbdmrd hr mns uzkhc enq xEhkdr enq Izuz");

  final static String message7 = decode("Khbdmrd hr uzkhc");

  final static String message8 = decode("Hmuzkhc khbdmrd enqlzs");

  final static String message9 = decode("Mn khbdmrd ehkd entmc!");

  final static String message10 = decode("Sghr khbdmrd cndr mns zkknv NtsNeAqnvrdq rdrrhnmr");

  final static String message11 = decode("Sghr khbdmrd cndr mns zkknv ehkdrxrsdl rdrrhnmr");

  final static String message12 = decode("Xntq khbdmrd hr mns uzkhc enq sgd cnlzhm {9}. Zkknvdc cnlzhm(r): {0}.");

  final static String message13 = decode("Sghr khbdmrd cndr mns zkknv bnmmdbshnmr eqnl knbzkgnrs");

  final static String message14 = decode("xEhkdr Izuz {9} Cdudknodq Khbdmrd");

  final static String message15 = decode("Xntq xEhkdr enq Izuz khbdmrd gzr dwohqdc.");

  final static String message16 = decode("Khbdmrd hr uzkhc. {9} {0} qdlzhmhmf.");

  final static String message17 = decode("Khbdmrd hr mns uzkhc enq sghr udqrhnm ne xEhkdr enq Izuz.");

  final static String message18 = decode("Khbdmrd hr mns uzkhc enq sghr udqrhnm ne xEhkdr enq Izuz. Rtarbqhoshnm dwohqdc");

  final static String message19 = decode("nnaZkknvdc");

  final static String message20 = decode("knbzkgnrs");

  final static String message21 = decode("ehkdRxrsdlZkknvdc");

  final static String message22 = decode("xEhkdr enq Izuz");

  final static String message23 = decode("cnlzhmr");

  final static String message24 = decode("cnlzhm");

  final static String message25 = decode("khbdmrd");

  final static String message26 = decode("chrsqhatshnm");

  final static String message27 = decode("jdx");

  final static String message28 = decode("oqnctbs");

  final static String message29 = decode("vzsdqlzqj");

  final static String message30 = decode("dwohqdr");

  final static String message31 = decode("czxr");

  final static String message32 = decode("czx");

  final static String message33 = decode("udqrhnm");

  final static String message34 = decode("czsd");

  final static String message35 = decode("rtarbqhoshnm");

  final static String message36 = decode("sxod");

  final static String message37 = decode("ozbjzfd");

  final static String message38 = decode("khbdmrdehkdudqrhnm");

  final static String message39 = decode("rhmfkdcdudknodq");

  final static String message40 = decode("oqnidbs");

  final static String message41 = decode("oqnlnshnm");

  final static String message42 = decode("duzk");

  final static String message43 = decode("rhsd");

  final static String message44 = decode("chrsqhatshnm");

  final static String message45 = decode("khbdmrd-dwohqzshnm-czsd");

  final static String message46 = decode("khbdmrd-czxr-qdlzhmhmf");

  final static String message47 = decode("gsso://ja.xvnqjr.bnl/khbdmrdEzhktqd.gslk");

  final static String message48 = decode("bnl.xvnqjr.xehkdr.izuz.cdudknoldmskhbdmrd.wlk");

  final static String message49 = decode("bnl.xvnqjr.xehkdr.izuz.khbdmrd.wlk");

  final static String message50 = decode("sgqnv mdv Dqqnq(\"{9}\");");

  final static String message51 = decode("xVnqjr_JmnvkdcfdAzrd");

  /**
   * The scrambled values are not passed through decode and are used exactly as written.
   */
  final static String scrambledData1 = "agdjAEIbnnaeabmfaudfm_~+*+~_%57)%4123(30*###";

  final static String scrambledData2 = "103941711693688048219079276766407487056767221733927537678925251602111997481186675015837581463260605070402816563896590401012186441472814368116015746826949549699148584086308729728059035562290693380374540685362715907971592689848945789970123655288526575306871867571764637153394465484011101238679628507083543649309";

  final static String message52 = decode("2.0");

  /**
   * Plain numeric constants, stored with no transformation.
   */
  final static double doubleConstant1 = 3.1;

  final static double doubleConstant2 = 1.0;

  /**
   * decode returns null for null, so this field is null.
   */
  final static String message53 = decode(null);

  final static String message54 = decode("kzxnts");

  final static String message55 = decode("95/10/1906");

  final static String message56 = decode("xEhkdr Khbdmrd Dqqnq");

  final static String message57 = decode("Sgdqd hr z oqnakdl vhsg sgd khbdmrd enq xEhkdr enq Izuz.");

  final static String message58 = decode("xEhkdr etmbshnmzkhsx mns zuzhkzakd.");

  /**
   * The private constructor keeps the class from being instantiated; it only holds constants.
   */
  private ResourceMessages() 	{
  }

  /**
   * Shifts every digit and letter to its successor, wrapping around at 9, Z and z.
   */
  private static String decode(String message) {
    // Returning null early keeps toCharArray from being called on a null reference.
    if (message == null) {
      return null;
    }

    // Each input character produces exactly one output character, so the input length is the exact
    // capacity needed.
    StringBuilder buffer = new StringBuilder(message.length());
    for(char c : message.toCharArray()) {
      // Wrapping cases are checked before the range cases so that 9, Z and z do not step outside
      // their ranges; for example "a9Z" becomes "b0A". Letters outside ASCII, spaces and
      // punctuation fall through to the final branch unchanged.
      if(c == '9')
        buffer.append('0');
      else if(c >= '0' && c < '9')
        buffer.append((char)(c + 1));
      else if(c == 'Z')
        buffer.append('A');
      else if(c == 'z')
        buffer.append('a');
      else if(c >= 'A' && c < 'Z')
        buffer.append((char)(c+1));
      else if(c >= 'a' && c < 'z')
        buffer.append((char)(c+1));
      else
        buffer.append(c);
    }

   return buffer.toString();
  }
}
