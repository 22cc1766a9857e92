/*
 * Stand-in for the tag controller vendor SDK (package RYB), written from the program's calls; it is
 * not the vendor's code. The program's EltTagListener implements this interface.
 */
package RYB;

/**
 * Receives every tag event a connected controller sends.
 */
public interface TagListener {

    void tagEvent(TagEvent tagEvent);
}
