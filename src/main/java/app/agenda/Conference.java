/*
 * Holds a conference's integer code and label. The copy constructor copies both fields from
 * another instance, so the copy shares the same label string.
 */
package app.agenda;

/**
 * Element opisujacy konferencje
 */
public class Conference {

    /** Kod konferencji */
    private int code;
    /** Nazwa konferencji */
    private String label;



    /**
     * Konstruktor
     */
    public Conference(int code, String label) {
        this.code = code;
        this.label = label;
    }

    /**
     * Kopiowanie wartosci
     */
    public Conference(Conference cnf) {
        this.code = cnf.code;
        this.label = cnf.label;
    }


    public int getCode() {
        return code;
    }

    public String getLabel() {
        return label;
    }
}
