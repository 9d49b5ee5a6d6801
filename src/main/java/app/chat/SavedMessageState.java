/*
 * Externalizable state holding two names, a list of strings, an optional name, an optional text
 * and a flag. writeExternal and readExternal use the same field order, and each optional string is
 * preceded by a boolean telling whether it follows, so the two methods must change together.
 */
package app.chat;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;

public final class SavedMessageState implements Externalizable {
    private boolean secondSet;
    private boolean optionalNameSet;
    private boolean flagSet;
    private boolean firstSet;
    private boolean optionalTextSet;
    String firstName = "";
    String secondName = "";
    /**
     * Must hold only strings, since writeExternal casts each item to String.
     */
    ArrayList items = new ArrayList();
    String optionalName = "";
    private boolean flag = false;
    private String optionalText = "";

    @Override
    public final void writeExternal(ObjectOutput output) throws IOException {
        output.writeUTF(this.firstName);
        output.writeUTF(this.secondName);
        int size = this.items.size();
        output.writeInt(size);
        for (int i = 0; i < size; i++) {
            output.writeUTF((String) this.items.get(i));
        }
        // An optional string is written only when its set flag is true; otherwise the false
        // boolean stands alone and no string follows.
        output.writeBoolean(this.optionalNameSet);
        if (this.optionalNameSet) {
            output.writeUTF(this.optionalName);
        }
        output.writeBoolean(this.optionalTextSet);
        if (this.optionalTextSet) {
            output.writeUTF(this.optionalText);
        }
        output.writeBoolean(this.flag);
    }

    @Override
    public final void readExternal(ObjectInput input) throws IOException {
        int i;
        String firstName = input.readUTF();
        this.firstSet = true;
        this.firstName = firstName;
        String secondName = input.readUTF();
        this.secondSet = true;
        this.secondName = secondName;
        // Items are appended to the existing list, so reading into an object that already holds
        // items keeps them.
        int count = input.readInt();
        for (i = 0; i < count; i++) {
            this.items.add(input.readUTF());
        }
        // When the boolean is false, the field keeps its initial value and its set flag stays
        // false.
        if (input.readBoolean()) {
            String optionalName = input.readUTF();
            this.optionalNameSet = true;
            this.optionalName = optionalName;
        }
        if (input.readBoolean()) {
            String optionalText = input.readUTF();
            this.optionalTextSet = true;
            this.optionalText = optionalText;
        }
        boolean flag = input.readBoolean();
        this.flagSet = true;
        this.flag = flag;
    }
}
