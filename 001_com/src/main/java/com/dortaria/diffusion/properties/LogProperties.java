package com.dortaria.diffusion.properties;

import com.dortaria.diffusion.api.PropertyException;

import java.io.File;

/**
 * The access class to the Log properties file.
 */
public class LogProperties extends BaseProperties {

  /** The properties name */
  public static final String PROPERTIES_NAME = "log";

  /** properties keys. **/
  private static final String CONSOLE_LOG_LEVEL = "console.log.level";

  private static final String DEFAULT_CONSOLE_LOG_LEVEL = "INFO";

  /**
   * The default directory with which logs files are to be written
   */    
  private static final String LOG_DIRECTORY = "log.directory"; 
   
  /**
   * The default path to which logs files are to be written. 
   */    
  private static final String DEFAULT_LOGS_DIRECTORY = "./logs";  

  /**
   * The standard file pattern for the log file.
   */
  private static final String FILE_LOG_PATTERN = "log.file.pattern";

  private static final String DEFAULT_FILE_LOG_PATTERN = "%s.log";

  /**
   * The file log level.
   */
  private static final String FILE_LOG_LEVEL = "log.file.level";

  private static final String DEFAULT_FILE_LOG_LEVEL = "INFO";

  /**
   * Whether we will write XML format log files.
   */
  private static final String FILE_LOG_XML_FORMAT = "log.file.xmlformat";

  /**
   * The maximum size of the log file.
   */
  private static final String FILE_LOG_LIMIT = "log.file.limit";

  /**
   * Whether new entries are appended or overwrite existing.
   */
  private static final String FILE_LOG_APPEND = "log.file.append";

  /**
   * The maximum number of files to keep in rotation.
   */
  private static final String FILE_LOG_COUNT = "log.file.count";
  
  
  /**
   * Whether statistics logging is enabled (Default false).
   */
  private static final String STATISTICS_ENABLED = "statistics.enabled";
  
  /**
   * The pattern for the Statistics log
   */
  private static final String STATISTICS_LOG_PATTERN = 
    "statistics.log.file.pattern";
  
  private static final String DEFAULT_STATISTICS_LOG_PATTERN = "%s-stats.log";
  
  /**
   * The number of Statistics log files
   */
  private static final String STATISTICS_LOG_COUNT = 
    "statistics.log.file.count";
  
  /**
   * Whether the Statistics Log File appends to existing entries.
   */  
  private static final String STATISTICS_LOG_APPEND = 
    "statistics.log.file.append";
  
  /**
   * Whether we will write XML format Statistics log files.
   */
  private static final String STATISTICS_LOG_XML_FORMAT = 
    "statistics.log.file.xmlformat";
  
  /**
   * The maximum size of a Statistics log file.
   */
  private static final String STATISTICS_LOG_LIMIT = 
    "statistics.log.file.limit";
  
  
  /**
   * The Statistics file log level.
   */
  private static final String STATISTICS_LOG_LEVEL = 
    "statistics.log.file.level";

  private static final String DEFAULT_STATISTICS_LOG_LEVEL = "INFO";

  /** The singleton **/
  private static volatile LogProperties theInstance;
  
  /** The Base Directory for log files */
  private static String theLogBaseDirectory = null;
  
  /** Statistics enabled flag */
  private static boolean isStatisticsEnabled = false;
  
  /**
   * Cannot create this object.
   */
  private LogProperties() {
    super(true);
  }

  /**
   * Create the properties if needed.
   * 
   * @return LogProperties the properties instance.
   */
  private static LogProperties instance() {
    if (theInstance == null) {
      synchronized (LogProperties.class) {
        if (theInstance == null) {
          LogProperties props = new LogProperties();

          try { // Not mandatory
        	  
        	// The statistics flag is read only once, when the singleton is created. A missing or
        	// malformed statistics.enabled leaves it false instead of failing.
        	isStatisticsEnabled = 
        	    props.getBooleanProperty(STATISTICS_ENABLED);
        	
          } catch (Exception ex) {
              // ignore.
          }
          theInstance = props;
         
        }
      }
    }

    return theInstance;
  }
  
  
  /**
   * Obtains the Base Directory in which Log Files are to be Stored.
   * -This is obtained from the LOG_DIRECTORY property. 
   * If this is not specified, it defaults to DEFAULT_LOGS_DIRECTORY.
   * If the DEFAULT_LOGS_DIRECTORY is not available as a subdirectory of the 
   * working directory then the Base Directory defaults to ""
   * Thereafter if LOG_DIRECTORY is not terminated with "/" then one is added
   * (unless it is "") 
   */
  private static synchronized String getLogBaseDirectory() {
    
    // The directory is computed once and cached. Later changes to log.directory, or a ./logs
    // directory created afterwards, are not seen.
    if (theLogBaseDirectory == null) {
      
      theLogBaseDirectory = instance().getProperty(LOG_DIRECTORY);

      if (theLogBaseDirectory == null) {
        
        // No LOG_DIRECTORY specified - check default value is available
        theLogBaseDirectory = DEFAULT_LOGS_DIRECTORY;
        
        // The relative default resolves against the working directory. It is used only if it
        // exists as a directory, while a configured log.directory is taken without any check.
        File dir = new File(theLogBaseDirectory);
        if (!dir.isDirectory()) {
          
          // Default Directory as not available - so use working directory itselfe
          theLogBaseDirectory = "";

        }
      }
      
      // For example, "logs" becomes "logs/". An empty base stays empty, so the pattern stays
      // relative to the working directory instead of becoming "/%s.log".
      if (!theLogBaseDirectory.isEmpty() && !theLogBaseDirectory.endsWith("/")) {
        // Cater for situation where Base Directory is ""
        theLogBaseDirectory += "/"; 
      }
      
    }
    
    return theLogBaseDirectory;
    
  }
  
  /**
   * Get the name of the properties.
   * 
   * @return String
   */
  @Override
  String getPropertiesName() {
    return PROPERTIES_NAME;
  }

  /**
   * Gets the file log file pattern. This is the pattern in which the
   * log file is made. e.g. name%g.log.
   */
  public static String getFileLogPattern() {      
    // With no properties set and ./logs present, this gives "./logs/%s.log". Without ./logs it
    // gives "%s.log".
    return getLogBaseDirectory()
     + instance().getProperty(FILE_LOG_PATTERN, DEFAULT_FILE_LOG_PATTERN);
  }

  /**
   * Gets the file log level that the log file should record. Thus events
   * at or beyond the level will be logged. This level can be either the
   * level name (e.g. SEVERE) or its integer value e.g. 800
   */
  public static String getFileLogLevel() {

    // The level is returned as text and must be parsed by the caller. It is INFO when unset.
    return instance().getProperty(FILE_LOG_LEVEL, DEFAULT_FILE_LOG_LEVEL);

  }

  /**
   * Gets the file log writing mode.
   * 
   * @return boolean true if the log file will be written to XML format
   */
  public static boolean isFileLogXMLFormat() {

    return instance().getBooleanProperty(FILE_LOG_XML_FORMAT);
  }

  /**
   * Gets the maximum size that the log file will be allowed to grow.
   * 
   * @return int the maximum size in bytes that the log file will grow to.
   * @throws PropertyException if the property is invalid.
   */
  public static int getFileLogLimit() throws PropertyException {
    // Defaults to 0 when log.file.limit is absent.
    return instance().getIntegerProperty(FILE_LOG_LIMIT, 0);
  }

  /**
   * Gets the file log append mode.
   * 
   * @return boolean true if the log file is to append to an existing file, or
   *         false if it is to create or replace an existing file.
   */
  public static boolean isFileLogAppend() {

    return instance().getBooleanProperty(FILE_LOG_APPEND);
  }

  /**
   * Gets the number of files to use for file log.
   * 
   * @return int the number of files to be used.
   * @throws PropertyException if the property is invalid.
   */
  public static int getFileLogCount() throws PropertyException {
    // Defaults to one file when log.file.count is absent.
    return instance().getIntegerProperty(FILE_LOG_COUNT, 1);
  }

  /**
   * Gets the console log level that the console should record. Thus events
   * at or beyond the level will be logged. This level can be either the
   * level name (e.g. SEVERE) or its integer value e.g. 800
   */
  public static String getConsoleLogLevel() {

    return instance().getProperty(CONSOLE_LOG_LEVEL, DEFAULT_CONSOLE_LOG_LEVEL);
  }
  
  /**
   * Whether Statistics Log Files are specified.
   * @return true if the server has specified that it wants Statistics Logs
   */
  public static boolean isStatisticsEnabled() {
    // The singleton is created first, so the flag has been read from the properties.
    instance();
    return isStatisticsEnabled;
  }
  
  /**
   * Gets the statistics log file pattern. This is the pattern in which the
   * log file is made. e.g. name%g.log.
   */
  public static String getStatisticsLogPattern() {
    // With defaults and ./logs present, this gives "./logs/%s-stats.log", alongside the main log
    // pattern.
    return getLogBaseDirectory()
     + instance().getProperty(STATISTICS_LOG_PATTERN, 
         DEFAULT_STATISTICS_LOG_PATTERN
         );
  }
  
  
  /**
   * Gets the number of files to use for Statistics file log.
   * 
   * @return int the number of files to be used.
   * @throws PropertyException if the property is invalid.
   */
  public static int getStatisticsLogCount() throws PropertyException {
    // Defaults to one file when statistics.log.file.count is absent.
    return instance().getIntegerProperty(STATISTICS_LOG_COUNT, 1);
  }


  /**
   * Gets the statistics file log append mode.
   * 
   * @return boolean true if the log file is to append to an existing file, or
   *  false if it is to create or replace an existing file.
   */
  public static boolean isStatisticsLogAppend() {

    return instance().getBooleanProperty(STATISTICS_LOG_APPEND);
  }
  
  /**
   * Gets the statistics file log level that records should be logged. Thus events
   * at or beyond the level will be logged. This level can be either the
   * level name (e.g. SEVERE) or its integer value e.g. 800
   */
  public static String getStatisticsLogLevel() {

    return instance().getProperty(STATISTICS_LOG_LEVEL, 
        DEFAULT_STATISTICS_LOG_LEVEL
        );

  }


  /**
   * Gets the statistics file log writing mode.
   * 
   * @return boolean true if the log file will be written to XML format
   */
  public static boolean isStatisticsLogXMLFormat() {

    return instance().getBooleanProperty(STATISTICS_LOG_XML_FORMAT);
  }
  
  /**
   * Gets the maximum size that the Statistics Log file will be allowed to grow.
   * 
   * @return int the maximum size in bytes that the log file will grow to.
   * @throws PropertyException if the property is not a valid integer
   */
  public static int getStatisticsLogLimit() throws PropertyException {
    // Defaults to 0 when statistics.log.file.limit is absent.
    return instance().getIntegerProperty(STATISTICS_LOG_LIMIT, 0);
  }
}
