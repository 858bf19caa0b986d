package com.jalvilor.dnv.log4ito;

import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Layout;
import org.apache.log4j.Level;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.helpers.ISO8601DateFormat;
import org.apache.log4j.spi.LocationInfo;
import org.apache.log4j.spi.LoggingEvent;
import org.apache.log4j.spi.ThrowableInformation;

/**
 * A Log4J layout that prefixes each message with an ITO header.  Log4J instantiates this class and 
 * populates its options using the setter methods.  
 * <br/>
 * The header is built as:
 * 	SYSTEMCODE + MESSAGEID + LEVEL + PAGERFLAG + EMAILFLAG + OBJECTNAME followed by a space<br/>
 * 	MESSAGEID is a number from 1000 to 8998 assigned per logging location<br/>
 * 	LEVEL is the ITO level as an integer (see convertErrorLevel)<br/>
 * 	PAGERFLAG is the pager flag used for notifying the ITO system of a problem<br/>
 * 	EMAILFLAG is the e-mail flag used for notifying the ITO system of a problem<br/>
 *
 */
public class ITO_Layout extends Layout{
	
	//An unknown error
    static final int UNKNOWN = 0;
    //A normal error
    static final int NORMAL = 1;
    //A warning error
    static final int WARNING = 2;
    //A minor error
    static final int MINOR = 3;
    //A major error
    static final int MAJOR = 4;
    //A critical error
    static final int CRITICAL = 5;
    
    /*
     * Constants for indexing into the pagerFlags and emailFlags arrays
     */
    static final int DEBUG_INDEX = 0;
    static final int INFO_INDEX = 1;
    static final int WARN_INDEX = 2;
    static final int ERROR_INDEX = 3;
    static final int FATAL_INDEX = 4;

    //Used for signalling the ITO system that somebody should be paged
    private char[] pagerFlags = { 'N', 'N', 'N', 'N', 'N'};
    //Used for signalling the ITO system that somebody should be emailed
    private char[] emailFlags = {'N', 'N', 'N', 'N', 'N'};
    
    /*
     * The name of the object being used by this logger
     */
    private String objectName = "OBJECTID";
    
    /*
     * The code for this system, placed at the start of the header
     */
    private String systemCode = "***";
    
    /*
     * The conversion pattern to use with an embedded PatternLayout
     */
    private String conversionPattern;
    
    /*
     * A mapping at runtime of logging locations to message IDs used for ITO logging
     */
    private static Map messageIds = new HashMap();
    
    /*
     * A variable for keeping track of the next available ID for a previously unseen event
     */
    private static int idCount = 999;
    
    /**
     * This empty constructor is called by the Log4J configuration classes.  It calls the full constructor 
     * with the default values.  
     */
    public ITO_Layout() {
    	// These match the field initializers, so a Log4J-built layout keeps the defaults until its
    	// setters run.
    	this("OBJECTID", "***");
    }
    
    /**
     * @param objectName the object name placed in the header
     * @param systemCode the system code placed in the header
     */
    public ITO_Layout(String objectName, String systemCode) {
        // A null is stored as given, and StringBuffer.append then writes "null" into the header.
        this.objectName = objectName;
        this.systemCode = systemCode;
    }
    
    /**
     * @param objectName the object name placed in the header
     */
    public void setObjectName(String objectName) {
        this.objectName = objectName;
    }
    
    /**
     * @param systemCode the system code placed in the header
     */
    public void setSystemCode(String systemCode) {
        this.systemCode = systemCode;
    }
    
    /**
     * @param role a string that represents who should be paged on a "fatal" message
     */
    public void setFatalPager(String role) {
    	// Log4J calls these setters from configuration properties named after them, such as
    	// FatalPager. The DEBUG slots are never written by this class, so debug events always
    	// carry 'N' for both flags.
    	pagerFlags[FATAL_INDEX] = roleToFlag(role);
    }

    /**
     * @param role a string that represents who should be emailed on a "fatal" message
     */
    public void setFatalEmail(String role) {
        emailFlags[FATAL_INDEX] = roleToFlag(role);
    }

    /**
     * @param role a string that represents who should be paged on an "error" message
     */
    public void setErrorPager(String role) {
    	pagerFlags[ERROR_INDEX] = roleToFlag(role);
    }
    
    /**
     * @param role a string that represents who should be emailed on an "error" message
     */
    public void setErrorEmail(String role) {
        emailFlags[ERROR_INDEX] = roleToFlag(role);
    }
    
    /**
     * @param role a string that represents who should be paged on a "warn" message
     */
    public void setWarnPager(String role) {
    	pagerFlags[WARN_INDEX] = roleToFlag(role);
    }
    
    /**
     * @param role a string that represents who should be emailed on a "warn" message
     */
    public void setWarnEmail(String role) {
        emailFlags[WARN_INDEX] = roleToFlag(role);
    }
    
    /**
     * @param role a string that represents who should be paged on an "info" message
     */
    public void setInfoPager(String role) {
    	pagerFlags[INFO_INDEX] = roleToFlag(role);
    }
    
    /**
     * @param role a string that represents who should be emailed on an "info" message
     */
    public void setInfoEmail(String role) {
        emailFlags[INFO_INDEX] = roleToFlag(role);
    }
    
    /**
     * @param conversionPattern a pattern corresponding to what can be fed into a PatternLayout
     */
    public void setConversionPattern(String conversionPattern) {
    	this.conversionPattern = conversionPattern;
    }

    /**
     * This method is the one that is called for the Appender whenever a logging event occurs.  As such, it 
     * needs to create a log message in the correct format.  
     */
    public String format(LoggingEvent event) {
    	StringBuffer message = new StringBuffer(this.createItoHeader(event));
    	
    	// With no pattern, the default message is used, and it ends with its own line separator.
    	// With a pattern, any line ending comes from the pattern itself.
    	if(conversionPattern == null || conversionPattern.equals("")) {
    		//append the default message if no pattern is provided
    		message.append(this.createDefaultMessage(event));
    	} else {
    		//create a PatternLayout so we can process the conversion pattern
    		PatternLayout patternLayout = new PatternLayout(this.conversionPattern);
    		
    		message.append(patternLayout.format(event));
    		
    		/*
    		 * The handleThrowable return string is inserted just before the line separator that ends 
    		 * the string returned by PatternLayout.
    		 */
    		int newlinePosition = message.length() - Layout.LINE_SEP_LEN; //start of the trailing line separator
    		message.insert(newlinePosition, this.handleThrowable(event));
    	}
        
        return message.toString();
    }
    
    /**
     * This method returns false because this layout renders throwable information itself.
     */
    public boolean ignoresThrowable() {
        // Returning false tells appenders that this layout renders throwables itself. Both format
        // paths append the stack trace through handleThrowable.
        return false;
    }
    
    /**
     * This method takes a LoggingEvent and renders its throwable, if any, as a single line in which each 
     * former line is preceded by a tilde and line separators are replaced by tildes.
     * 
     * @param event a LoggingEvent that possibly has an associated throwable
     * @return a string with all of the throwable's stack trace or an empty string if there is no throwable
     */
    private String handleThrowable(LoggingEvent event) {
    	// Callers append this unconditionally, so an event without a throwable adds nothing.
    	String returnString = "";

    	//call up the ThrowableInformation so we can retrieve a string representation of its stack trace
    	ThrowableInformation throwInfo = event.getThrowableInformation();
    	if(throwInfo != null) {
			StringBuffer stackTrace = new StringBuffer();
			String[] stackArray = throwInfo.getThrowableStrRep();
			/*
			 * Format the stack trace so that the throwable output is sent to a single line in the log 
			 * message.
			 */
			for (int i = 0; i < stackArray.length; i++) {
				//each line needs a preceding tilde so we know where the line breaks used to be
				stackTrace.append("~").append(stackArray[i]);
			}
			/*
			 * Now go through the buffer and replace all line separators with tildes.
			 */
            for(int curIndex = 0; curIndex <= stackTrace.length() - Layout.LINE_SEP_LEN; curIndex++) { //no point in looking past the point that cannot be matched to a new line
                // This catches line separators embedded inside a single line, such as a multi-line
                // exception message.
                if(stackTrace.substring(curIndex, curIndex + Layout.LINE_SEP_LEN).equals(Layout.LINE_SEP)) {
                    stackTrace.replace(curIndex, curIndex + Layout.LINE_SEP_LEN, "~");
                }
			}
			
			returnString = stackTrace.toString();
    	}
    	
		return returnString;
    }
    
    /**
     * This method is required to be overridden by anything inheriting from the log4j Layout class.  For our 
     * purposes, this method is a filler that does nothing.  
     */
    public void activateOptions() {
        // Options are read directly at format time, so there is nothing to prepare here.
    }

    /**
     * @param event the current logging event
     * @return an ITO formatted header that is to be prepended to any logging messages
     */
    private String createItoHeader(LoggingEvent event) {
        Level log4jLevel = event.getLevel();
        int itoLevel = convertErrorLevel(log4jLevel);
        // Log4J's DEBUG, INFO, WARN, ERROR and FATAL have the values DEBUG_INT to FATAL_INT that
        // the switches below match. Any other level, such as TRACE or a custom one, gets 'N'.
        char pagerFlag = this.pagerFlagForLevel(log4jLevel.toInt());
        char emailFlag = this.emailFlagForLevel(log4jLevel.toInt());
        
        // The header always contains a four-digit ID, because every ID falls between 1000 and
        // 8998.
        String messageID = processMessageID(event);
        
        // Fields are joined with no separators. For example, system code "ABC", ID 1000, WARN
        // level (2), pager 'M', e-mail 'N' and object "OBJ" give "ABC10002MNOBJ ".
        StringBuffer message = new StringBuffer();
        message.append(this.systemCode);
        message.append(messageID);
        message.append(itoLevel);
        message.append(pagerFlag);
        message.append(emailFlag);
        message.append(this.objectName);
        //add a space to differentiate between the ITO header and the actual message
        message.append(" ");
        
        return message.toString();
    }
    
    /**
     * @param event the current logging event
     * @return string containing the default message to append to the output
     */
    private String createDefaultMessage(LoggingEvent event) {
		String level = event.getLevel().toString();
		
		StringBuffer message = new StringBuffer();
		
	    //get information about the location of the logger
	    LocationInfo location = event.getLocationInformation();

	    //append the log level
	    message.append(level);
	    
	    //levels below 5 characters are followed by a space
	    if(level.length() < 5) {
	    	message.append(" ");
	    }

	    //append the event's message to the output
	    message.append(": ").append(String.valueOf(event.getMessage()));

	    //append the location information
	    message.append(" (").append(location.getFileName()).append(":");
	    message.append(location.getMethodName()).append(":");
	    message.append(location.getLineNumber()).append(")");
	    
	    //append the date from the event to the output
	    message.append(" [").append(this.formatDate(event)).append("] ");
	    
	    //append the throwable from the event if applicable
		message.append(this.handleThrowable(event));
		
		// This ends each default-format message, with the throwable text already placed before it
		// on the same line.
		message.append(LINE_SEP);
		
		return message.toString();
    }
    
    /**
     * @param level A Log4J logging level (FATAL, INFO, DEBUG, etc.)
     * @return An ITO message code corresponding to the given level
     */
    private int convertErrorLevel(Level level) {
        if(level.equals(Level.DEBUG)) {
            return UNKNOWN;
        } else if(level.equals(Level.INFO)) {
            return NORMAL;
        } else if(level.equals(Level.WARN)) {
            return WARNING;
        } else if(level.equals(Level.ERROR)) {
            // ERROR and FATAL both map to CRITICAL, so MINOR and MAJOR are never returned by
            // this method. Levels other than the five listed yield UNKNOWN.
            return CRITICAL;
        } else if(level.equals(Level.FATAL)) {
            return CRITICAL;
        }
        
        return UNKNOWN;
    }
    
    /**
     * @param event a LoggingEvent that we need to create an ITO ID for
     * @return retrieval or creation of an ID, synchronized on the class since every layout shares the map and counter
     */
    private static synchronized String processMessageID(LoggingEvent event) {
        // The full location string (class, method, file and line) is the key, so two calls on
        // different lines get different IDs.
        String location = event.getLocationInformation().fullInfo;
        String messageId = (String)messageIds.get(location);
        
        //if the messageId is null, then we better make it and add it to our map
        if(messageId == null) {
            // The counter and map are static, so every ITO_Layout shares one ID sequence and a
            // location keeps its ID for the life of the class. The counter starts at 999, so the
            // first location gets 1000.
            int nextAvailNum = ++ITO_Layout.idCount;

            //wrap around once we have run out of IDs
            if(nextAvailNum >= 8999) {
                ITO_Layout.idCount = 1000;
                nextAvailNum = 1000;
            }
            
            messageId = String.valueOf(nextAvailNum);
            messageIds.put(location, messageId);
        }
        
        return messageId;
    }
    
    /**
     * @param role GENERAL, MANAGER, DIRECTOR, SR_DIRECTOR, GROUP_1, GROUP_2, GROUP_3, GROUP_4, GROUP_5, GROUP_6, GROUP_7, GROUP_8, GROUP_9
     * @return 'Y', 'M', 'D', 'S', '1'-'9', 'N'
     */
    private char roleToFlag(String role) {
    	char result = 'N';
    	
    	// A null or empty role, or any name not listed, leaves the flag at 'N'. Matching ignores
    	// case and surrounding blanks, and a blank-only role trims to "" and also gives 'N'.
    	if(role == null || role.equals("")) {
    		return result;
    	}
    	
    	role = role.trim();
    	
    	if(role.equalsIgnoreCase("GENERAL")) {
        	result = 'Y';
        }
    	
    	if(role.equalsIgnoreCase("MANAGER")) {
        	result = 'M';
        }

    	if(role.equalsIgnoreCase("DIRECTOR")) {
        	result = 'D';
        }

    	if(role.equalsIgnoreCase("SR_DIRECTOR")) {
        	result = 'S';
        }

    	if(role.equalsIgnoreCase("GROUP_1")) {
        	result = '1';
        }

    	if(role.equalsIgnoreCase("GROUP_2")) {
        	result = '2';
        }

    	if(role.equalsIgnoreCase("GROUP_3")) {
        	result = '3';
        }

    	if(role.equalsIgnoreCase("GROUP_4")) {
        	result = '4';
        }

    	if(role.equalsIgnoreCase("GROUP_5")) {
        	result = '5';
        }

    	if(role.equalsIgnoreCase("GROUP_6")) {
        	result = '6';
        }

    	if(role.equalsIgnoreCase("GROUP_7")) {
        	result = '7';
        }

    	if(role.equalsIgnoreCase("GROUP_8")) {
        	result = '8';
        }

    	if(role.equalsIgnoreCase("GROUP_9")) {
        	result = '9';
        }
    	
    	return result;
    }
    
    /**
     * @param log4jLevel the numeric representation of the Log4J level
     * @return the pager flag corresponding to the given level
     */
    private char pagerFlagForLevel(int log4jLevel) {
        char result = 'N';

        switch(log4jLevel) {
            case Level.DEBUG_INT:
                result = pagerFlags[DEBUG_INDEX];
                break;
            
            case Level.INFO_INT:
                result = pagerFlags[INFO_INDEX];
                break;
                
            case Level.WARN_INT:
                result = pagerFlags[WARN_INDEX];
                break;
                    
            case Level.ERROR_INT:
                result = pagerFlags[ERROR_INDEX];
                break;
                        
            case Level.FATAL_INT:
                result = pagerFlags[FATAL_INDEX];
                break;
        }

        return result;
    }

    /**
     * @param log4jLevel the numeric representation of the Log4J level
     * @return the e-mail flag corresponding to the given level
     */
    private char emailFlagForLevel(int log4jLevel) {
        char result = 'N';

        switch(log4jLevel) {
            case Level.DEBUG_INT:
                result = emailFlags[DEBUG_INDEX];
                break;
            
            case Level.INFO_INT:
                result = emailFlags[INFO_INDEX];
                break;
                
            case Level.WARN_INT:
                result = emailFlags[WARN_INDEX];
                break;
                    
            case Level.ERROR_INT:
                result = emailFlags[ERROR_INDEX];
                break;
                        
            case Level.FATAL_INT:
                result = emailFlags[FATAL_INDEX];
                break;
        }

        return result;
    }
    
    /**
     * @param event the log event
     * @return a string containing the date of the event in ISO8601 format
     */
    private String formatDate(LoggingEvent event) {
        DateFormat dateFormat = new ISO8601DateFormat();
        
        return dateFormat.format(new Date(event.timeStamp));
    }
}
