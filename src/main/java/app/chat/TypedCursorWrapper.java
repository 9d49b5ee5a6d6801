/*
 * A cursor that keeps CursorWrapper's behaviour for every call except getType, which it answers
 * from the wrapped TypedCursor.
 */
package app.chat;

import android.database.CursorWrapper;

public class TypedCursorWrapper extends CursorWrapper implements TypedCursor {
    private final TypedCursor delegate;

    public TypedCursorWrapper(TypedCursor c) {
        super(c);
        delegate = c;
    }

    @Override
    public int getType(final int columnIndex) {
        return delegate.getType(columnIndex);
    }
}
