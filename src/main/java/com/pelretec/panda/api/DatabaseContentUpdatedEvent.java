package com.pelretec.panda.api;

/**
 * Posted on PandaApplication.getDbEventBus() whenever new content has been stored.
 */
public class DatabaseContentUpdatedEvent {
}
