package games.my.mrgs;

import java.util.ArrayList;

/**
 * List counterpart of MRGSMap, e.g. for arrays in requests and parsed JSON. Serializable like the
 * map.
 */
public class MRGSList extends ArrayList<Object> {

    private static final long serialVersionUID = 1L;
}
