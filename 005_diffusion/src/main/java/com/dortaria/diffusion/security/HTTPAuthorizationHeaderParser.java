/*
 * Splits an Authorization header such as Digest username="bob", nc=00000001 into key and value
 * pairs in one left-to-right scan. begin and end bound the token being read, inKey marks it as key
 * or value, and inQuote marks text inside double quotes. parseToken advances end, and
 * parseLastToken stores whatever the loop left unfinished at the end of the string. Keys are
 * lower-cased, values are kept as written, and the pair being filled sits at index keyValueCount.
 */
package com.dortaria.diffusion.security;

import com.dortaria.diffusion.collections.ExpandableArray;

final class HTTPAuthorizationHeaderParser {

    private final ExpandableArray<String[]> keyValuePairs;
    private int keyValueCount;
    private final String header;
    private int begin;
    private int end;
    private boolean inKey;
    private boolean inQuote;

    HTTPAuthorizationHeaderParser(final String header) {
        this.keyValuePairs = new ExpandableArray<>(10);
        this.keyValueCount = 0;
        this.begin = 0;
        this.end = 0;
        this.inKey = true;
        this.inQuote = false;
        // Trimming keeps leading or trailing spaces from producing empty tokens.
        this.header = header == null ?  null : header.trim();
    }

    private void setCharAsKey() {
        final String[] entry = keyValuePairs.computeIfAbsent(keyValueCount, () -> new String[2]);
        entry[0] = String.valueOf(currentChar()).toLowerCase();
    }

    private void setCharAsValue() {
        final String[] entry = keyValuePairs.computeIfAbsent(keyValueCount, () -> new String[2]);
        entry[1] = String.valueOf(currentChar());
    }

    private void setRangeAsKey() {
        final String[] entry = keyValuePairs.computeIfAbsent(keyValueCount, () -> new String[2]);
        entry[0] = getRange().toLowerCase();
    }

    private void setRangeAsValue() {
        final String[] entry = keyValuePairs.computeIfAbsent(keyValueCount, () -> new String[2]);
        entry[1] = getRange();
    }

    private String getRange() {
        return header.substring(begin, end);
    }

    private boolean hasMore() {
        return end < header.length();
    }

    private char currentChar() {
        return header.charAt(end);
    }

    private boolean currentCharIs(final char c) {
        return header.charAt(end) == c;
    }

    private void findNextKey() {
        while(hasMore()) {
            if(currentCharIs(' ') || currentCharIs(',')) {
                end++;
            }else{
                break;
            }
        }
        clearRange();
        inKey = true;
    }

    private void clearRange() {
        begin = end;
    }

    private boolean hasRange() {
        return end > begin;
    }

    private void parseToken() {
        final char c = currentChar();
        // Outside quotes, '=' ends a key and starts its value; inside quotes it is kept as part of
        // the value.
        if(c == '=' && !inQuote) {
            setRangeAsKey();
            inKey = false;
            end++;
            clearRange();
        }else if (c == '\"') {
            if(inQuote) {
                setRangeAsValue();
                keyValueCount++;
                inQuote = false;
                end++;
                findNextKey();
            }else{
                inQuote = true;
                end++;
                clearRange();
            }
        }else if(c == ' ' || c == ',') {
            if(inQuote) {
                end++;
                return;
            }

            if(inKey) {
                setRangeAsKey();
                keyValueCount++;
            }else{
                setRangeAsValue();
                keyValueCount++;
            }

            findNextKey();
        }else{
            end++;
        }
    }

    private void parseLastToken() {
        // After the loop, end equals the length, so it steps back to the last character. For
        // nc=00000001, begin sits on the first 0, the range is non-empty and the last character is
        // not a quote, so end is restored and 00000001 is stored. After a closing quote,
        // findNextKey has already moved begin past end, so nothing is stored twice. An empty
        // header leaves end at -1 and stores nothing.
        end--;

        if(hasRange()) {
            if(!inKey) {
                if(!currentCharIs('\"')) {
                    end++;
                }
                setRangeAsValue();
            }else{
                end++;
                setRangeAsKey();
            }
        }else if (end == begin){
            if(!inKey) {
                if(currentCharIs('\"')) {
                    end--;
                    setRangeAsValue();
                } else {
                    setCharAsValue();
                }
            }else{
                setCharAsKey();
            }
        }
    }

    HTTPAuthorizationHeaderParameters parse() {
        if (header == null) {
            return new HTTPAuthorizationHeaderParameters(new ExpandableArray<>(0));
        } else {
            while (hasMore()) {
                parseToken();
            }

            parseLastToken();

            return new HTTPAuthorizationHeaderParameters(keyValuePairs);
        }
    }
}
