/*
 * Holds int identifiers for array resources, numbered upward by one from 0x7f030000 in declaration
 * order. A private constructor blocks instantiation.
 */
package pl.bramevex.myconf;

public final class R$array {
  public static final int colors = 0x7f030000;

  public static final int delta3_servers = 0x7f030001;

  public static final int exo_controls_playback_speeds = 0x7f030002;

  public static final int master_servers = 0x7f030003;

  public static final int myagenda_entries_list_preference = 0x7f030004;

  public static final int myagenda_entryvalues_list_preference = 0x7f030005;

  private R$array() {
  }
}
