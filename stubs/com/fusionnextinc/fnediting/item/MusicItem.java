// Stand-in for the editing engine's background music item (the engine is not served).
package com.fusionnextinc.fnediting.item;

public class MusicItem extends MediaFileItem {
}
