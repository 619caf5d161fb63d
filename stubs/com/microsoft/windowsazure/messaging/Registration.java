package com.microsoft.windowsazure.messaging;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Stand-in for Azure Notification Hubs' Registration (not served here): a device handle and its tags. */
public class Registration {
    private final String pnsHandle;
    private final List<String> tags;

    Registration(String pnsHandle, String[] tags) {
        this.pnsHandle = pnsHandle;
        this.tags = Collections.unmodifiableList(Arrays.asList(tags));
    }

    public String getPNSHandle() {
        return pnsHandle;
    }

    public List<String> getTags() {
        return tags;
    }
}
