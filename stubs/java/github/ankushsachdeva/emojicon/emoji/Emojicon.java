// Stands in for github.ankushsachdeva.emojicon.emoji.Emojicon of the emojicon library (not served by
// any registry here; its sticker part is in src/main/java): one emoji as text.
package github.ankushsachdeva.emojicon.emoji;

public class Emojicon {

    private final String emoji;

    public Emojicon(String emoji) {
        this.emoji = emoji;
    }

    public String getEmoji() {
        return emoji;
    }
}
