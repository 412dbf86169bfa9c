/* Stand-in for the framework's resource id. */
package com.quabelix.resource;

import org.joda.time.LocalDateTime;

public interface IResourceId {
    String getUniqueKey();

    String getResourceName();

    /** The content type, or null when unknown. */
    String getResourceType();

    /** Until when a client may keep it; null: no such time. */
    LocalDateTime getResourceLifeTime();

    boolean allowAccess();
}
