/*
 * Bundles a page's title, author, date, source and category strings with a list of ContactInfo
 * entries. All of them are fixed at construction and read through getters, with no setters. The
 * entries list is stored and returned by reference, so a change made through the caller's list or
 * through getEntries shows up in every holder of it.
 */
package app.agenda;

import java.util.ArrayList;

import app.contact.ContactInfo;

public class ConferenceInfo {

    /**
     * Zasobnik ustrukturyzowanej zawartosci strony
     */
    private ArrayList<ContactInfo> entries;
    private String category;
    private String source;
    private String author;
    private String title;
    private String date;

    public ConferenceInfo(String title, String author, String date, String source, String category, ArrayList<ContactInfo> entries) {
        this.title = title;
        this.author = author;
        this.date = date;
        this.source = source;
        this.category = category;
        this.entries = entries;
    }

    public ArrayList<ContactInfo> getEntries() {
        return entries;
    }

    public String getCategory() {
        return category;
    }

    public String getSource(){
        return source;
    }

    public String getAuthor() {
        return author;
    }

    public String getTitle() {
        return title;
    }

    public String getDate() {
        return date;
    }
}
