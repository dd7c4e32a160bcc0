/*
 * Holds one agenda event as strings and lists set by its constructors, and implements EventLabel
 * through getLabelForNote. Several getters return a field under another name: getStartDate gives
 * subject, getStartUtc gives footerText, and getTitle, getCaption and getLabelForNote all give
 * label. Only pinned and note can change after construction. Each constructor sets a different
 * subset of fields and leaves the rest null.
 */
package app.agenda;

import java.util.ArrayList;
import java.util.List;

import pl.bramevex.myconf.gson.model.notes.EventLabel;
import app.session.Person;

public class Event implements EventLabel {

    /**
     * Klucz identyfikacyjny referujacej encji
     */
    private String key;

    /**
     * Notatka zalaczna do wydarzenia
     */
    private String note;


    // Glowny tytul wydarzenia
    private String subject;

    // Tytul wewnatrz wydarzenia
    private String caption;

    private String label;

    private String body;

    private String footer;

    private String footerText;

    private List<Person> links;

    private List<Person> tags;

    private ArrayList<Document> items;

    private ArrayList<RoleSpeakers> sections;

    private boolean pinned;



    /**
     * Leaves key, sections, items, footer and footerText null, so getKey, getRoleSpeakers,
     * getDocuments, getEndUtc and getStartUtc return null for events built here.
     */
    public Event(String subject, String caption, String label, String body, List<Person> links, List<Person> tags) {
        this.subject = subject;
        this.caption = caption;
        this.label = label;
        this.body = body;
        this.links = links;
        this.tags = tags;
    }

    /**
     * The only constructor that sets key; events made any other way return null from getKey.
     */
    public Event(String key, String subject, String caption, String label, String body, List<Person> links, List<Person> tags) {
        this.key = key;
        this.subject = subject;
        this.caption = caption;
        this.label = label;
        this.body = body;
        this.links = links;
        this.tags = tags;
    }

    /**
     * Adds role groups and documents but no footer values, so getStartUtc and getEndUtc stay null.
     */
    public Event(String subject, String caption, String label, String body, List<Person> links, List<Person> tags, ArrayList<RoleSpeakers> sections, ArrayList<Document> items) {
        this.subject = subject;
        this.caption = caption;
        this.label = label;
        this.body = body;
        this.links = links;
        this.tags = tags;
        this.sections = sections;
        this.items = items;
    }

    /**
     * Footer variant: getStartUtc later reads footerText and getEndUtc reads footer, while
     * sections and items stay null.
     */
    public Event(String subject, String caption, String label, String body, List<Person> links, List<Person> tags, String footerText, String footer) {
        this.subject = subject;
        this.caption = caption;
        this.label = label;
        this.body = body;
        this.links = links;
        this.tags = tags;
        this.footerText = footerText;
        this.footer = footer;
    }

    /**
     * Sets every field except key, note and pinned.
     */
    public Event(String subject, String caption, String label, String body, List<Person> links, List<Person> tags, ArrayList<RoleSpeakers> sections, ArrayList<Document> items, String footerText, String footer) {
        this.subject = subject;
        this.caption = caption;
        this.label = label;
        this.body = body;
        this.links = links;
        this.tags = tags;
        this.sections = sections;
        this.items = items;
        this.footerText = footerText;
        this.footer = footer;
    }

    public String getDescription() {
        return body;
    }

    /**
     * Returns caption, the end time; subject, the start time, is returned by getStartDate().
     */
    public String getEndDate() {
        return caption;
    }

    /**
     * Returns footer only. footerText is reachable only through getStartUtc().
     */
    public String getEndUtc() {
        return footer;
    }

    /**
     * The tags list is handed back as it was given to the constructor, not copied, so edits made
     * through it change this event.
     */
    public List<Person> getAuthors() {
        return tags;
    }

    public ArrayList<Document> getDocuments() {
        return items;
    }

    public ArrayList<RoleSpeakers> getRoleSpeakers() {
        return sections;
    }

    public List<Person> getSpeakers() {
        return links;
    }

    /**
     * Interface overrides
     */
    @Override
    public String getLabelForNote() {
        return label;
    }

    public String getKey() {
        return key;
    }

    /**
     * Returns note, which stays null until setNote is called.
     */
    public String getIdString() {
        return note;
    }

    public String getTitle() {
        return label;
    }

    public String getStartDate() {
        return subject;
    }

    public String getCaption() {
        return label;
    }

    public String getStartUtc() {
        return footerText;
    }

    /**
     * False until setPinned(true) is called, since no constructor sets it.
     */
    public boolean isPinned() {
        return pinned;
    }

    public void setPinned(boolean pinned) {
        this.pinned = pinned;
    }



    public void setNote(String note) {
        this.note = note;
    }
}
