package com.valtano.util;

/**
 * Built from either a message or a throwable. The text is recomputed from the current fields on
 * each toString().
 */
public class BugReport
  {

    private static final String NEW_LINE = "\n"; //$NON-NLS-1$
    private static final String SEP = "-"; //$NON-NLS-1$

    // All that is needed is one of these to get started
    private String _message;
    private Throwable _exception;

    // These are calculated from above
    private String _extraInformation;
    private String _description;
    private String _version;

    private enum ExtraInfoProperty
    {
      JAVA_VERSION("java.version"), //$NON-NLS-1$
      OS_NAME("os.name"), //$NON-NLS-1$
      OS_ARCH("os.arch"), //$NON-NLS-1$
      OS_VERSION("os.version"), //$NON-NLS-1$
      USER_DIR("user.dir"), //$NON-NLS-1$
      USER_HOME("user.home"), //$NON-NLS-1$
      ECLIPSE_PRODUCT("eclipse.product"), //$NON-NLS-1$
      ECLIPSE_BUILD_ID("eclipse.buildId"); //$NON-NLS-1$

      private String prop;

      ExtraInfoProperty(String prop)
      {
        this.prop = prop;
      }

      public String getProp()
      {
        return prop;
      }
    }

    /**
     * The description is cut before the version is appended. A 150-char message gives 100 chars +
     * "-" + version.
     */
    private static final int DESC_SIZE = 100;

    public BugReport(String message)
    {
      this._message = message;
    }

    public BugReport(Throwable exception)
    {
      this._exception = exception;
    }

    public void setVersion(String version)
    {
      _version = version;
    }

    private String getExtraInfo()
    {
      StringBuffer extraInfo = new StringBuffer();

      for (ExtraInfoProperty pty : ExtraInfoProperty.values())
        {
          // Unset properties print as "null", for example eclipse.product when not running under
          // Eclipse.
          extraInfo.append(pty.getProp()).append(": ") //$NON-NLS-1$
              .append(System.getProperty(pty.getProp())).append(NEW_LINE);
      }

      if (_message != null)
        {
          extraInfo.append(_message).append(NEW_LINE);
      }

      if (_exception != null)
        {
          extraInfo.append(Util.getExceptionString(_exception));
      }

      return extraInfo.toString();

    }

    private void calcFields()
    {
      // Recomputed on every call, so a version set after construction still shows up.
      _extraInformation = getExtraInfo();

      if (_exception != null)
        {
          _description = getExceptionDescription(_exception);
      }
      else
        {
          // Without an exception, we're a message (probably a
          // warning), just leave that.
          _description = _message;
      }

      // Null when built from a null message. In that case no version suffix is added either.
      if (_description != null)
        {
          _description = _description.substring(0,
              Math.min(DESC_SIZE, _description.length()));
      }

      if (_version != null && _description != null)
        {
          _description = _description + SEP + _version;
      }
    }

    /**
     * The title should have the form: exception class name + exception message
     * + position in user code
     * 
     * This is aimed to group exceptions, so there should not be too many
     * categories
     * 
     */
    private String getExceptionDescription(Throwable ex)
    {
      // Newlines become ':' so the description stays on one line for grouping.
      String message = Util.getExceptionMessage(ex, !Util.FOR_USER);
      // Remove NLs if the message is multiline
      message = message.replace('\n', ':');

      String exceptionString = Util.getExceptionString(ex);

      String firstLine = null;

      int start = exceptionString.indexOf(NEW_LINE);
      // If it is an impossible exception, find "caused by"
      if (exceptionString.indexOf(ImpossibleException.class.getName()) >= 0)
        {
          int newStart = exceptionString.indexOf("caused by"); //$NON-NLS-1$
          if (newStart >= 0)
            {
              start = newStart;
          }
      }

      while (true)
        {
          // Finds the next stack text from this package. Its position decides which frame names
          // the report.
          start = exceptionString.indexOf("com.valtano", start); //$NON-NLS-1$
          if (start == -1)
            {
              // The whole stack could have been OS code, use the
              // first line in that case
              int newLineIndex = exceptionString.indexOf('\n');

              if (newLineIndex == -1)
                {
                  // no new line
                  firstLine = exceptionString;
              }
              else
                {
                  // If new line, just have the content of the line
                  firstLine = exceptionString.substring(0, newLineIndex);
              }

              break;
          }
          int end = exceptionString.indexOf('\n', start);
          String line = exceptionString.substring(start, end);

          if (line.indexOf("Util.impossible") >= 0) //$NON-NLS-1$
            {
              // Moving one char forward makes the next search find the following frame, not the
              // same one.
              start++; // skip over
          }
          else
            {

              // Takes the text inside the frame's parentheses. "at
              // com.valtano.x.Foo.bar(Foo.java:42)" yields "Foo.java:42".
              start = exceptionString.indexOf('(', start);
              end = exceptionString.indexOf(")\n", start); //$NON-NLS-1$
              firstLine = exceptionString.substring(start + 1, end);
              break;
          }
      }

      // Example result: "null pointer-Foo.java:42".
      return message + "-" //$NON-NLS-1$
          + firstLine;

    }

    private String getInfoToShow()
    {
      calcFields();

      StringBuffer sb = new StringBuffer();

      if (_description != null)
        {
          sb.append(_description).append(NEW_LINE);
      }

      if (_extraInformation != null)
        {
          sb.append(NEW_LINE);
          sb.append("*** Extra information ***").append(NEW_LINE); //$NON-NLS-1$
          sb.append(_extraInformation);
      }

      return sb.toString();
    }

    /**
     * Returns a content appropriate to the bug report tool.
     * 
     * It is composed of 2 parts:
     * <ol>
     * <li>A description composed of:
     * <ul>
     * <li>Exception message</li>
     * <li>First line of exception, not entirely
     * <li>
     * </ul>
     * </li>
     * <li>Extra information including exception stack</li>
     * </ol>
     * 
     * 
     * @return The bug report content.
     */
    @Override
    public String toString()
    {
      return getInfoToShow();
    }
}
