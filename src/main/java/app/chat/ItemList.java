/*
 * Serializes a list of message entries as an int count followed by each entry's own externalized
 * form, so two entries are written as 2 and then entry one and entry two.
 */
package app.chat;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;

public final class ItemList implements Externalizable
{

   ArrayList items;


   public ItemList()
   {
      super();
      items = new ArrayList();
   }

   public final void writeExternal(ObjectOutput output) throws IOException
   {
      int count = this.items.size();
      output.writeInt(count);
      for (int i = 0; i < count; i++)
         ((MessageEntry)this.items.get(i)).writeExternal(output);
   }

   public final void readExternal(ObjectInput input) throws IOException
   {
      int count = input.readInt();
      MessageEntry entry;
      for (int i = 0; i < count; i++)
      {
         entry = new MessageEntry();
         entry.readExternal(input);
         // Entries are appended without clearing, so reading into a non-empty list keeps the old
         // items.
         this.items.add(entry);
      }
   }

}
