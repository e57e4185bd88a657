/*
 * Tracks a navigation breadcrumb as two parallel lists of names and paths, where the last element
 * is the current level. navigateTo takes the slash-separated chain of names for a target. From its
 * segment count relative to the stack depth, it decides whether to push, pop or stay. toString
 * rebuilds that chain for the current stack.
 */
package app.filemanager;

import java.util.ArrayList;
import java.util.List;

public class PathStack {
    /**
     * Kept the same length as paths; index i of both describes level i.
     */
    List names = new ArrayList();
    List paths = new ArrayList();


    public PathStack() {
    }

    public void push(String name, String path) {
        names.add(name);
        paths.add(path);
    }

    public void clear() {
        names.clear();
        paths.clear();
    }

    public String getParentPath() {
        // Needs at least two levels because it returns the second-to-last path; otherwise it
        // returns null.
        if (names.size() > 1)
            return (String) paths.get(names.size() - 2);
        else
            return null;
    }

    public String getCurrentPath() {
        if (names.size() > 0)
            return (String) paths.get(names.size() - 1);
        else
            return null;
    }

    public String getCurrentName() {
        if (names.size() > 0)
            return (String) names.get(names.size() - 1);
        else
            return null;
    }

    /**
     * Entering and going back compare only segment counts, not the names, so names containing '/'
     * throw the count off. With depth 2: "Root/Docs/Work" pushes "Work" and returns path; "Root"
     * with an empty path pops a level and returns the new current path; "Root/Docs" matching
     * toString returns path unchanged; anything else returns null.
     */
    public String navigateTo(String fullPath, String path) {


        String[] segments = fullPath.split("/");
        if (segments.length == names.size() + 1) {
            push(segments[segments.length - 1], path); // enter next level
            return path;
        } else if (segments.length == names.size() - 1 && path.length() == 0) // back
        {
            names.remove(names.size() - 1);
            paths.remove(paths.size() - 1);
            return (String) paths.get(paths.size() - 1);
        } else if (segments.length == names.size() && fullPath.equals(toString())) // refresh
        {
            return path;
        } else { //error
            return null;
        }
    }

    /**
     * Takes both lists as given, without copying them. They must be the same length, because the
     * getters index paths by the size of names.
     */
    public void setStacks(List names, List paths) {
        this.names = names;
        this.paths = paths;
    }

    @Override
    public String toString() {
        // Joins names with '/' and no leading slash, so ["Root", "Docs"] gives "Root/Docs".
        String result = "";
        for (int i = 0; i < names.size(); i++) {
            result += (i == 0 ? "" : "/") + (String) names.get(i);
        }

        return result;
    }
}
