package app.agenda;

import java.util.ArrayList;

import reference.Reference;

/**
 * Informacja o sesjach na konferencji
 */
public class SessionInfo {

    /**
     * Starts false and changes only through setArchived().
     */
    private boolean archived;

    /**
     * Przechowalnia identyfikatora wersji
     */
    private int version;

    /**
     * Przechowalnia nazwy/tytulu sesji
     */
    private String title;

    /**
     * Przechowalnia nazwiska autora
     */
    private String author;

    /**
     * Przechowalnia opcjonalnej nazwy sub-tytulu
     */
    private String subtitle;

    /**
     * Przechowalnia etykiety
     */
    private String footer;

    /**
     * Przechowalnia daty wydarzenia
     */
    private String date;

    /**
     * Przechowalnia krotkiego opisu
     */
    private String summary;

    /**
     * Przechowalnia nazwy formatu prezentacji
     */
    private String format;

    /**
     * Przechowalnia lokalizacji
     */
    private String location;

    /**
     * Przedmioty zalaczne do konferencji
     */
    private ArrayList<Reference> attachments;

    /**
     * Przechowalnia sciezek
     */
    private ArrayList<Track> pages;

    /**
     * Konstruktor skrocony
     */
    public SessionInfo(int version, String title, String author, ArrayList<Reference> attachments, String summary, ArrayList<Track> pages, String format) {
        this.version = version;
        this.title = title;
        this.author = author;
        this.attachments = attachments;
        this.summary = summary;
        this.pages = pages;
        this.format = format;
    }

    /**
     * Konstruktor glowny
     */
    public SessionInfo(int version, String title, String author, ArrayList<Reference> attachments, String summary, ArrayList<Track> pages, String format, String location, String subtitle, String date, String footer) {
        this.version = version;
        this.title = title;
        this.author = author;
        this.attachments = attachments;
        this.summary = summary;
        this.pages = pages;
        this.format = format;
        this.location = location;
        this.subtitle = subtitle;
        this.date = date;
        this.footer = footer;
    }


    public String getAuthor() {
        return author;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getFooter() {
        return footer;
    }

    public int getVersion() {
        return version;
    }

    public String getSummary() {
        return summary;
    }

    public String getFormat() {
        return format;
    }

    /**
     * Returns the stored list itself, not a copy.
     */
    public ArrayList<Reference> getAttachments() {
        return attachments;
    }

    public String getTitle() {
        return title;
    }

    public String getLocation() {
        return location;
    }

    public String getDate() {
        return date;
    }

    public ArrayList<Track> getPages() {
        return pages;
    }

    public boolean isArchived() {
        return archived;
    }

    public void setArchived(boolean archived) {
        this.archived = archived;
    }


    /**
     * Replaces the list reference without copying. Null is accepted.
     */
    public void setAttachments(ArrayList<Reference> attachments) {
        this.attachments = attachments;
    }
    public void setPages(ArrayList<Track> pages) {
        this.pages = pages;
    }
}
