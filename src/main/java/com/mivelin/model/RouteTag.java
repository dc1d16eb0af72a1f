/*
 * Holds a route tag with its category details, display order and cover image; tags sort by their
 * numeric seq, and getImage puts the server base in front of the cover path.
 */
package com.mivelin.model;

import com.mivelin.app.ServerLink;

import java.util.Comparator;

public class RouteTag implements Cloneable{
    public String key;
    public String tagDesc;
    public String categoryId;
    public String categoryName;
    public String categoryDesc;
    public String seq;
    public String cover;
    public int server_result_pos;

    /**
     * Every field is a String or an int, so this shallow copy can be changed without affecting the
     * original.
     */
    public Object clone(){
        try{
            return super.clone();
        }catch(CloneNotSupportedException e){
            System.out.println("Cloning not allowed.");
            return this;
        }
    }


    /**
     * Orders tags by ascending numeric seq. A null or
     * non-numeric seq throws NumberFormatException.
     */
    public static class RouteTagComparator implements Comparator<RouteTag> {
        @Override
        public int compare(RouteTag lhs, RouteTag rhs) {
            final Integer lhsSeq = Integer.valueOf(lhs.seq);
            final Integer rhsSeq = Integer.valueOf(rhs.seq);
            return lhsSeq.compareTo(rhsSeq);
        }
    }
    /**
     * cover is appended as it is, so it must be a path relative to the server base; a null cover
     * gives the base followed by "null".
     */
    public String getImage(){
        return ServerLink.SERVER_ + this.cover;
    }


    public static RouteTagComparator newRouteTagComparator() {
        return new RouteTagComparator();
    }

}
