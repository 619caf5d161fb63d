package com.dornevik.eventapp.api.models;

public class CanConnectBibModel {
    public boolean IsOk;
    /**
     * False when the event has no bib numbers; the claim then asks for the family name instead.
     */
    public boolean AreBibsAvailable;
    public boolean FacebookShareEnabled;
    public boolean TwitterShareEnabled;
}
