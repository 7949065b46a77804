// Stand-in for the platform: the card entry of a mobile form (an entry grid).
package kd.bos.form.cardentry;

import kd.bos.form.control.EntryGrid;

public class CardEntry extends EntryGrid {
}
