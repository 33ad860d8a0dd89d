package com.localytics.android;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Tokenizer for reading JSON.
 */
final class JsonTokenizer
{
    /**
     * Set of token types that an instance of JsonTokenizer may generate.
     */
    enum TokenType
    {
        NULL, TRUE, FALSE, STRING, NUMBER, START_ARRAY, END_ARRAY, START_OBJECT, END_OBJECT,
        COLON, COMMA;

        /**
         * Returns null for any character outside the six structural ones; nextToken only passes
         * members of controlCharacters.
         */
        @Nullable
        static TokenType getTokenTypeForControlCharacter(char token)
        {
            TokenType type = null;

            switch(token) {
                case '{':
                    type = TokenType.START_OBJECT;
                    break;
                case '}':
                    type = TokenType.END_OBJECT;
                    break;
                case '[':
                    type = TokenType.START_ARRAY;
                    break;
                case ']':
                    type = TokenType.END_ARRAY;
                    break;
                case ':':
                    type = TokenType.COLON;
                    break;
                case ',':
                    type = TokenType.COMMA;
                    break;
            }

            return type;
        }
    }

    /**
     * The attribute value to check if failed to parse an object.
     * Used to symbolize something went wrong with the JSON, so it is malformed.
     */
    static final Object BAD_RETURN_VALUE = new Object();


    /**
     * tokenValue is a String, Double or Boolean, or null for structural tokens and JSON null.
     */
    @Nullable
    private TokenType tokenType;
    @Nullable
    private Object tokenValue;
    /**
     * Five slots fit the longest keyword, "false"; index 0 also holds the character being
     * examined.
     */
    private final char[] scratch = new char[5];
    /**
     * Shared by parseNumber and parseString, each clearing it before returning.
     */
    private final StringBuilder sb = new StringBuilder();
    private char prematurelyConsumed = (char) -1;
    private final InputStreamReader reader;
    @NonNull
    private final Set<Character> controlCharacters;
    @NonNull
    private final Set<Character> numberCharacters;
    @NonNull
    private final Set<Character> nonBeginningNumberCharacters;

    JsonTokenizer(final InputStreamReader reader)
    {
        this.reader = reader;

        controlCharacters = new HashSet<>(Arrays.asList('{', '}', '[', ']', ':', ','));
        numberCharacters = new HashSet<>(Arrays.asList('0', '1', '2', '3', '4', '5', '6', '7',
                '8', '9', '-', '+', '.', 'e', 'E'));
        nonBeginningNumberCharacters = new HashSet<>(Arrays.asList('+', '.', 'e', 'E'));
    }

    /**
     * Extract next token from stream. No error checking is done here, we just read the token.
     *
     * @return True if a token was read, otherwise false. Note that checking for an invalid token is
     * not done here, it is checked further up in nextValue()
     * @throws IOException Exception reading from stream
     */
    boolean nextToken() throws IOException
    {
        boolean tokenParsed = false;

        // A pushed-back character is used before the stream is read again; end of stream returns
        // false.
        while(prematurelyConsumed != (char) -1 || reader.read(scratch, 0, 1) != -1) {
            char currentCharacter;

            // to handle number transitions.
            if(prematurelyConsumed != (char) -1) {
                currentCharacter = prematurelyConsumed;
                prematurelyConsumed = (char) -1;
            }
            else {
                currentCharacter = scratch[0];
            }

            if(Character.isWhitespace(currentCharacter)) {
                continue;
            }

            if(controlCharacters.contains(currentCharacter)) {
                tokenType = TokenType.getTokenTypeForControlCharacter(currentCharacter);
                tokenValue = null;
                tokenParsed = true;
                break;
            }
            else if(currentCharacter == '\"') {
                tokenType = TokenType.STRING;
                tokenValue = parseString();
                tokenParsed = true;
                break;
            }
            else if(numberCharacters.contains(currentCharacter) &&
                    !nonBeginningNumberCharacters.contains(currentCharacter)) {
                tokenType = TokenType.NUMBER;
                tokenValue = parseNumber();
                tokenParsed = true;
                break;
            }
            else {
                // Try to read a keyword. Handles null, false, true.
                if(reader.read(scratch, 1, 3) != -1) {
                    String s = new String(scratch, 0, 4);
                    if("null".equals(s)) {
                        tokenType = TokenType.NULL;
                        tokenValue = null;
                        tokenParsed = true;
                        break;
                    }
                    else if("true".equals(s)) {
                        tokenType = TokenType.TRUE;
                        tokenValue = true;
                        tokenParsed = true;
                        break;
                    }
                    else if(reader.read(scratch, 4, 1) != -1 &&
                            "false".equals(new String(scratch))) {
                        tokenType = TokenType.FALSE;
                        tokenValue = false;
                        tokenParsed = true;
                        break;
                    }
                }
            }

        }

        return tokenParsed;
    }

    /**
     * Called with '{' as the current token. "{}" gives an empty map, malformed input gives null,
     * and a '}' straight after a comma also ends the object.
     */
    Map<String, Object> nextObject() throws IOException
    {
        boolean good = true;
        boolean hasMore = true;
        String key = null;
        Map<String, Object> objScratch = new HashMap<>();

        while(hasMore && good) {
            good = good && nextToken(); // Advance past the '{' or ','.
            if(tokenMatches(TokenType.STRING)) { // Only strings allowed as keys
                key = (String) tokenValue;
            }
            else {
                // '}' found before a key; bail
                if(tokenMatches(TokenType.END_OBJECT)) {
                    break;
                }

                good = false;
            }

            // The token after the key must be ':', and the one after it starts the value.
            good = good && nextToken() && tokenMatches(TokenType.COLON) && nextToken();

            // Put value onto object map. Note, it is not validated that a key does not already
            // exist!
            Object value = nextValue();
            good = good && value != BAD_RETURN_VALUE;
            if(good) {
                // A repeated key replaces the earlier value.
                objScratch.put(key, value);

                good = good && nextToken();
                hasMore = collectionHasNextItem();

                good = good && (hasMore || tokenMatches(TokenType.END_OBJECT));
            }
        }

        return good ? objScratch : null;
    }

    /**
     * Called with '[' as the current token; "[]" gives an empty list and malformed input gives
     * null.
     */
    List<Object> nextArray() throws IOException
    {
        boolean good = true;
        boolean hasMore = true;
        Object value = null;
        List<Object> arrayScratch = new ArrayList<>();

        // Parse loop for elements of the array. At the end of the array, an END_ARRAY token type
        // will be hit and hasMore will remain false (i.e. collectionHasNextItem will return false)
        while(hasMore && (good = good && nextToken()) && !tokenMatches(TokenType.END_ARRAY) &&
                (good = good && (value = nextValue()) != BAD_RETURN_VALUE)) {
            arrayScratch.add(value);

            // Advance a token past the value that was just read,
            good = good && nextToken();

            // Check for another comma indicating more elements in the collection,
            hasMore = collectionHasNextItem();

            // If there are no more elements, the next token should be an END_ARRAY. Since the
            // sequence of things is important, this loop takes everything down to discrete chunks
            // in order to register errors.
            good = good && (hasMore || tokenMatches(TokenType.END_ARRAY));
        }

        return good ? arrayScratch : null;
    }

    /**
     * A successful nextToken must come first, since switching on a null tokenType throws
     * NullPointerException. JSON null returns null, so failure uses BAD_RETURN_VALUE, compared by
     * identity.
     */
    @Nullable Object nextValue() throws IOException
    {
        switch(tokenType) {
            case NULL: // fall through //
            case TRUE: // fall through //
            case FALSE: // fall through //
            case STRING: // fall through //
            case NUMBER:
                return tokenValue;
            case START_OBJECT:
                Map<String, Object> jsonObject = nextObject();
                return jsonObject == null ? BAD_RETURN_VALUE : jsonObject;
            case START_ARRAY:
                List<Object> jsonArray = nextArray();
                return jsonArray == null ? BAD_RETURN_VALUE : jsonArray;
            // COLON, COMMA and closing tokens cannot start a value.
            default:
                return BAD_RETURN_VALUE;
        }
    }

    boolean tokenMatches(final TokenType type)
    {
        return tokenType == type;
    }

    /**
     * A String value must be equal; any other non-null value matches on type alone.
     */
    boolean tokenMatches(final TokenType type, @Nullable final Object value)
    {
        if(value == null) {
            return tokenValue == null && tokenType == type;
        }
        else if(tokenValue == null) {
            return false;
        }
        else {
            if(value instanceof String) {
                return tokenType == type && tokenValue.equals(value);
            }
            else // this is an opportunity for more in-depth comparisons
            {
                return tokenType == type;
            }
        }
    }

    /**
     * Expects the first character in scratch[0]. A run such as "1-2" or "--" makes
     * Double.parseDouble throw NumberFormatException to the caller.
     */
    private double parseNumber() throws IOException
    {
        sb.append(scratch[0]);

        for(; ; ) {
            if(reader.read(scratch, 0, 1) != -1) {
                char nextCharacter = scratch[0];
                if(numberCharacters.contains(nextCharacter)) {
                    sb.append(nextCharacter);
                }
                else { // We're done reading a number, put the character back
                    final double number = Double.parseDouble(sb.toString());

                    sb.setLength(0);
                    // The character after the number belongs to the next token, so nextToken picks
                    // it up from here.
                    prematurelyConsumed = nextCharacter;

                    return number;
                }
            }
            else { // The stream ends with the number
                final double number = Double.parseDouble(sb.toString());

                sb.setLength(0);

                return number;
            }
        }
    }


    boolean collectionHasNextItem()
    {
        return tokenMatches(TokenType.COMMA);
    }

    @Nullable
    private String parseString() throws IOException
    {
        char lastChar = '"'; // Keep track of this so we can detect \" escapes for strings
        char nextChar;

        // Escapes are not decoded: a backslash stays in the result and only keeps the next quote
        // from closing the string. Returns null if the stream ends before a closing quote.
        while(reader.read(scratch, 0, 1) != -1) {
            // Grab character, check if it's a closing quote (that wasn't escaped)
            nextChar = scratch[0];
            if(nextChar == '\"' && lastChar != '\\') {
                String rv = sb.toString();
                sb.setLength(0);

                return rv;
            }

            // A backslash escapes only the character after it, so an escaped backslash escapes
            // nothing.
            lastChar = lastChar == '\\' ? 0 : nextChar;

            sb.append(nextChar);
        }

        return null;
    }

}
