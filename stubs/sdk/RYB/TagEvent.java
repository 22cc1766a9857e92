/*
 * Stand-in for the tag controller vendor SDK (package RYB), written from the program's calls; it is
 * not the vendor's code.
 */
package RYB;

/**
 * One event line from a controller, "&lt;ip&gt;-&lt;label&gt;:&lt;x&gt;-&lt;code&gt;", as EltTagListener parses it.
 */
public class TagEvent {

    private final String tagValue;

    public TagEvent(String tagValue) {
        this.tagValue = tagValue;
    }

    public String GetTagValue() {
        return tagValue;
    }
}
