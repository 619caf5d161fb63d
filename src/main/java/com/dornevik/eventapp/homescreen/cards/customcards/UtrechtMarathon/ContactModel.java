/*
 * Request body for the contact report; Gson turns each public field into a JSON property.
 */
package com.dornevik.eventapp.homescreen.cards.customcards.UtrechtMarathon;

public class ContactModel
{
    public int alarm;
    public double latitude;
    public double longitude;
}
