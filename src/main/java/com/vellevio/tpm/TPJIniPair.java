package com.vellevio.tpm;

/**
 * IniPair is basically a key,value tuple. It's public, 
 * as it is used as output type for the protectable
 * parsePair() method of IniReader.
 * 
 */
public class TPJIniPair {
        /**
         * Filled by parsePair. Both parts are trimmed when the line contains '='.
         */
        public String key;
        public String value;

}
