package com.torneno.ra;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;

/**
 * Keeps the messages logged through log4j at info level and above.
 */
public class LogCapture extends AppenderSkeleton {

  private final List<String> messages = new CopyOnWriteArrayList<>();

  public LogCapture() {
    setThreshold(org.apache.log4j.Level.INFO);
    Logger.getRootLogger().addAppender(this);
  }

  /**
   * How many messages contain the text.
   */
  public long count(String text) {
    return messages.stream().filter(message -> message.contains(text)).count();
  }

  @Override
  protected void append(LoggingEvent event) {
    messages.add(event.getRenderedMessage());
  }

  @Override
  public void close() {}

  @Override
  public boolean requiresLayout() {
    return false;
  }
}
