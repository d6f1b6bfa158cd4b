/*
 * Interns name/type pairs. of() fills one shared template to probe a static list and stores a
 * clone when nothing matches, so equal pairs map to the same cached object.
 */
package com.soltador.ui.model;

import java.util.ArrayList;
import java.util.List;

public class PairKey implements Cloneable{
    public String name;
    public String type;

    private static List<PairKey> cache = new ArrayList<PairKey>();
    private static PairKey template = new PairKey();

    // Returns the cached key equal to the given pair, creating and caching a new one if none exists.
    public static PairKey of(String name, String type){
        // The template only serves as the lookup probe; the cache receives clones of it, never the
        // template itself.
        template.name = name;
        template.type = type;


        for(PairKey key : cache){
            if(key.equals(template)) {
                return key;
            }
        }

        PairKey newPairKey = null;
        try {
            newPairKey =  (PairKey) template.clone();
        } catch (CloneNotSupportedException e) {
            return newPairKey;
        }
        cache.add(newPairKey);
        return newPairKey;
    }

    @Override
    public boolean equals(Object obj) {
        boolean res = false;
        try{
            PairKey other = (PairKey) obj;
            // Matching ignores case, so of("Diesel","X") returns the key first cached as
            // "diesel","x".
            res = name.equalsIgnoreCase(other.name)
                    && type.equalsIgnoreCase(other.type);
        }catch(Exception e){}
        return res;
    }
}
