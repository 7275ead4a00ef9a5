package ar.com.raltarex.views;

/**
 * Holds the colour contract of SlidingTabStrip.
 */
public class SlidingTabLayout {

    /**
     * Gives the underline and divider colours of each tab position.
     */
    public interface TabColorizer {

        int getIndicatorColor(int position);

        int getDividerColor(int position);
    }
}
