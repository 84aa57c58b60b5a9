package com.valtano.util;

/**
 * Utilities for Java names.
 * 
 */
public class JavaUtils
  {
    private JavaUtils()
    {
      // Utility class
    }

    /**
     * Fix a Java fully qualified class name by first substituting invalid
     * characters with valid ones.
     * 
     * @param candidateName
     *          The Java fully qualified class name to be fixed.
     */
    public static String fixJavaClassName(String candidateName)
    {
      if (candidateName == null || candidateName.isEmpty())
        {
          return candidateName;
      }
      // A leading dot (pos 0) is not a separator. The whole name goes through fixJavaIdentifier,
      // so ".Foo" starts with 'C'.
      int pos = candidateName.lastIndexOf('.');
      if (pos > 0)
        {
          // the package part is fixed as a package name, the class name after the last '.' as a class
          return fixJavaPackageName(candidateName.substring(0, pos)) + "."
                          + fixJavaIdentifier(candidateName.substring(pos + 1), 'C');
      }
      else
        {
          return fixJavaIdentifier(candidateName, 'C');
      }
    }

    /**
     * Fix a Java field name by first substituting invalid characters with valid
     * ones.
     * 
     * @param candidateName
     *          The Java field name to be fixed.
     */
    public static String fixJavaFieldName(String candidateName)
    {
      if (candidateName == null || candidateName.isEmpty())
        {
          return candidateName;
      }
      return fixJavaIdentifier(candidateName, 'F');
    }

    /**
     * Fix a Java package name by first substituting invalid characters with
     * valid ones.
     * 
     * @param candidateName
     *          The Java package name to be fixed.
     */
    public static String fixJavaPackageName(String candidateName)
    {
      if (candidateName == null || candidateName.isEmpty())
        {
          return candidateName;
      }

      // if there is no '.' in the name, candidateName becomes the
      // single split name
      String[] splitCandidateName = candidateName.contains(".") ? candidateName.split("\\.") : new String[]
                                                                                      { candidateName };

      // now build the correct name with the '.'
      StringBuffer sb = new StringBuffer();

      for (int i = 0; i < splitCandidateName.length; i++)
        {
          // An empty segment, as from a leading '/' or from "a..b", is skipped.
          if (splitCandidateName[i].isEmpty())
            {
              continue;
          }
          if (sb.length() > 0)
            {
              sb.append(".");
          }
          // Package segments use a lowercase 'p' when the first char is not a valid identifier
          // start.
          sb.append(fixJavaIdentifier(splitCandidateName[i], 'p'));
      }

      return sb.toString();
    }

    /**
     * This method replaces non valid Java identifiers chars with '_' char if
     * Character.isJavaIdentifierPart(char c) does not hold true (not valid). In
     * either case, a prefix char is substituted, depending on the need.
     * Specifically, if the identifier under scrutiny starts with a valid char
     * then the substitute is only performed after the second char. Otherwise,
     * the first char is also substituted with the "firstCharSubstitute" char.
     */
    private static String fixJavaIdentifier(String candidateName, char firstCharSubstitute)
    {
      // Requires a non-empty name, since charAt(0) is read unguarded. The first char is replaced,
      // not prefixed, so "9x" starts with the substitute. The keyword check sees the whole name.
      char first = Character.isJavaIdentifierStart(candidateName.charAt(0)) ? candidateName.charAt(0)
                                                              : firstCharSubstitute;

      return Util.fixJavaKeyword(first
                      + (candidateName.length() > 1 ? fixJavaIdentifierPart(candidateName.substring(1)) : ""));
    }

    /**
     * This method replaces non valid Java identifiers parts chars with '_' char
     * There is no substiturion of the first char.
     *
     */
    public static String fixJavaIdentifierPart(String idName)
    {
      // Keywords are handled by fixJavaIdentifier on the whole name, not on this part.
      StringBuffer sb = new StringBuffer(idName);
      for (int i = 0; i < sb.length(); ++i)
        {
          // Replacement is one char for one, so the length is kept. "a-b c" becomes "a_b_c".
          if (!Character.isJavaIdentifierPart(sb.charAt(i)))
            {
              sb.setCharAt(i, '_');
          }
      }
      return sb.toString();
    }

    /**
     * Generate a Java package name from a path. This uses the generic
     * <code>fixJavaPackageName</code>.
     * 
     * @param packagePath
     *          The path which is used to generate a package name.
     * @return The package name
     */
    public static String toPackageName(String packagePath)
    {
      // "com/foo/bar" becomes "com.foo.bar", then each segment is fixed on its own.
      return fixJavaPackageName(packagePath.replace("/", "."));
    }

    /**
     * Generate a package path from a package name.
     * 
     * @param packageName
     *          The name of the package
     * @return The path name
     */
    public static String toPackagePath(String packageName)
    {
      // Only '.' is replaced. No validation is done, so "a.b" gives "a/b".
      return packageName.replace(".", "/");
    }
}
