package app.agenda;

public class Track {

    /**
     * Przechowalnia wartosci opcji
     */
    private int position;

    /**
     * Przechowalnia nazwy opcji
     */
    private String text;

    /**
     * Konstruktor sciezek sesji
     */
    public Track(int position, String text) {
        this.position = position;
        this.text = text;
    }

    public String getText() {
        return text;
    }

    public int getPosition() {
        return position;
    }
}
