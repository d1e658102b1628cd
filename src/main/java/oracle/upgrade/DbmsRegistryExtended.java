package oracle.upgrade;

import java.util.HashSet;
import java.util.StringTokenizer;

public class DbmsRegistryExtended {
  public static final String C_ORACLE_HIGH_VERSION_4_DOTS = "19.0.0.0.0";
  public static final String C_ORACLE_HIGH_VERSION_3_DOTS = "19.0.0.0";
  public static final String C_ORACLE_HIGH_VERSION_2_DOTS = "19.0.0";
  public static final String C_ORACLE_HIGH_VERSION_1_DOT = "19.0";
  public static final String C_ORACLE_HIGH_VERSION_0_DOTS = "19";
  public static final String C_ORACLE_HIGH_STATUS = "Production";
  public static final String C_LTZ_CONTENT_VER = "32";
  public static final int C_DEFAULT_PROCESSES = 300;
  public static final String C_MINIMUM_COMPATIBLE = "11.2.0";
  public static final int C_MIN_OPEN_CURSORS = 150;

  /**
   * Entries must be in exactly 3-dot or 0-dot form, since lookups compare whole strings.
   */
  private static HashSet<String> upgradableVersions = new HashSet<String>();
 
  //Static initializer block
  static 
    {
      //Upgradable versions (up to 3 dot format)
      upgradableVersions.add("11.2.0.4");
      upgradableVersions.add("12.1.0.2");
      upgradableVersions.add("12.2.0.1"); 
      upgradableVersions.add("18"); // Can upgrade from 18c
    }

/*****************************************************************************
   Check if the current database version is supported for the upgrade to 19c, depending on the database version
   @param version  current version of the database in n-dot format which the user is upgrading from
                   example: 12.2 will be interpreted as 3 dot format 12.2.0.0 so will return false
                            11.2.0.4 will be interpreted as 3 dot format 11.2.0.4 so will return true 
                            18.3.0.0 will be cut to 0 dot format 18 so will return true
                            10 will be converted to 10.0.0.0 so will return false
*****************************************************************************/ 
  public static boolean isVersionSupported(String version)
  {
    // Null means no known version, so it is reported as unsupported rather than passed on.
    if (version == null) return false;
    // Two lookups are needed because the set mixes formats: "18" is stored with 0 dots, the rest
    // with 3, so "18.5" matches only the 0-dot form.
    return (upgradableVersions.contains(convertVersionToNdots(version, 3)) ||
            upgradableVersions.contains(convertVersionToNdots(version, 0)));
  }

/*****************************************************************************
       Convert String with version to dot format string with exactly n dots
 * If the given string has more than n dots, it is cut before the (n+1)th dot.
 * If the given string has less than n dots, the function will convert it to 
 * n dot format string by appending 0s accordingly
 *
 *  Examples: "10.2.0" with N=0, will return "10"
 *             "11.2"  with N=3, will return "11.2.0.0"
 *            "12.1"  with N=1, will return "12.1"
*****************************************************************************/   
   public static String convertVersionToNdots(String version, int n)
   { 
     if (version == null) return null;
     
     int counter = 0;
     for (int i = 0; i < version.length(); i++) {
       if (version.charAt(i) == '.') {
         counter++;
         if ((counter-1) == n) return version.substring(0, i);
       }
     }
     // Reached only when the loop did not cut, so counter is at most n here; equal means the
     // string is already in n-dot form.
     if (counter == n) return version;
     //Fewer dots than requested: pad with ".0" up to n dots
      
     StringBuffer sb = new StringBuffer(version);
     for (int i=counter; i<n; i++)
     {
       sb.append(".0");
     }
     return sb.toString();
   }

/*****************************************************************************
       Compare two version strings after converting both to n dot format
 * Strings with more than n dots are cut, strings with less than n dots are
 * padded with 0s, so missing trailing parts compare as 0.
 *
 *  Examples: compareVersionToNdots("10.2.0", "10.2.0.0.0", 25) returns 0
 *            
*****************************************************************************/    
  public static int compareVersionToNdots(String version1, String version2, int n) 
  { 
    // A null version stays null through the conversion and makes the StringTokenizer constructor
    // throw NullPointerException.
    StringTokenizer v1 = new StringTokenizer(convertVersionToNdots(version1, n), ".");
    StringTokenizer v2 = new StringTokenizer(convertVersionToNdots(version2, n), ".");
    while (v1.hasMoreTokens()) {
      int val1 = Integer.parseInt(v1.nextToken());
      // Both strings carry exactly n dots after conversion, so v2 has a token for every token of
      // v1; a non-numeric or empty part throws NumberFormatException.
      int val2 = Integer.parseInt(v2.nextToken());
      if (val1 < val2) return -1;
      if (val1 > val2) return 1;
    }
    return 0;
 }
  
}
