package io.fabric.sdk.android;

/** Stand-in for Fabric's Kit (not served here): a reporting module that Fabric.with switches on. */
public abstract class Kit {
}
