/*
 * Checks that HTTPException keeps its code and message and builds a status text of the code
 * followed by its name, "404 NOT_FOUND" here. It also checks that the constructor throws
 * IllegalArgumentException for 200 and 599.
 */
package io.pythagoras.common.errorhandling.exceptions;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class HTTPExceptionTest
{
    @Test
    void carriesErrorCodesAndRefusesOthers()
    {
        HTTPException exception = new HTTPException("gone", 404);
        assertEquals(404, exception.getStatusCode());
        assertEquals("404 NOT_FOUND", exception.getStatusMessage());
        assertEquals("gone", exception.getMessage());
        assertThrows(IllegalArgumentException.class, () -> new HTTPException(200));
        assertThrows(IllegalArgumentException.class, () -> new HTTPException(599));
    }
}
