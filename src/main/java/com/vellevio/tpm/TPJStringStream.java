package com.vellevio.tpm;

/**
 * Hands out a string one line at a time, splitting only on "\n", so any "\r" stays in the line.
 */
class TPJStringStream {

        private String s;
        private int pos;

        TPJStringStream(String str) {
            s = str;
            reset();
        }

        String nextLine() {
            if (pos >= s.length()) {
                return null;
            }
            // For "a\nb" it returns "a", "b", then null. A trailing "\n" yields no extra empty
            // line.
            int newlineIdx = s.indexOf("\n", pos);
            if (newlineIdx==-1) newlineIdx = s.length();
            String line = s.substring(pos, newlineIdx);
            pos = newlineIdx + 1;
            return line;
        }

        void reset() {
            pos = 0;
        }

    }
