package com.tordalio.raserver;

import java.io.IOException;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.FileAppender;
import org.apache.log4j.Layout;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.net.SyslogAppender;

public class LogConfig {
	// -f <file> appends to the file, -s sends to the local syslog; else, or when the file can't be opened,
	// the log goes to standard error: the worker's standard output carries its packets
	public void parseCommandLine(String []argv) {
		Logger root = Logger.getRootLogger();
		Layout layout = new PatternLayout("%d %-5p [%t] %c{1}.%M: %m%n");
		for (int i=0; i<argv.length; i++) {
			if ("-f".equals(argv[i])) {
				try {
					root.addAppender(new FileAppender(layout, argv[i+1], true));
				} catch (IOException e) {
					System.err.println("Can't open the log file: " + e.toString());
				}
			}
			if ("-s".equals(argv[i])) {
				root.addAppender(new SyslogAppender(layout, "localhost", SyslogAppender.LOG_DAEMON));
			}
		}
		if (!root.getAllAppenders().hasMoreElements()) {
			root.addAppender(new ConsoleAppender(layout, ConsoleAppender.SYSTEM_ERR));
		}
	}
}
