package app.chat;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Three optional text values, each serialized behind a presence flag
 */
public final class OptionalTextState implements Externalizable
{
   /**
    * Values default to empty strings, so a field whose flag is false still reads as "" rather than
    * null.
    */
   public OptionalTextState()
   {
      super();
      this.name = "";
      this.email = "";
      this.phone = "";
   }

   /**
    * True if a name is stored
    */
   boolean hasName;

   /**
    * True if an e-mail is stored
    */
   private boolean hasEmail;

   /**
    * True if a phone is stored
    */
   private boolean hasPhone;

   /**
    * Stored name
    */
   String name;

   /**
    * Stored e-mail
    */
   String email;

   /**
    * Stored phone
    */
   private String phone;

   public final void writeExternal(ObjectOutput output) throws IOException
   {
      // Each flag is written before its value, and readExternal reads in the same name, e-mail,
      // phone order; changing the order on one side breaks the other.
      output.writeBoolean(this.hasName);
      if (this.hasName)
      {
         // writeUTF throws on a null value, and on a string longer than 65535 bytes once encoded.
         output.writeUTF(this.name);
      }

      output.writeBoolean(this.hasEmail);
      if (this.hasEmail)
      {
         output.writeUTF(this.email);
      }

      output.writeBoolean(this.hasPhone);
      if (this.hasPhone)
      {
         output.writeUTF(this.phone);
      }
   }

   public final void readExternal(ObjectInput input) throws IOException
   {
      // A false flag leaves both the stored flag and the value as they were, so reading into a
      // used object keeps its earlier data.
      boolean hasValue = input.readBoolean();
      if (hasValue)
      {
         String value = input.readUTF();
         this.hasName = true;
         this.name = value;
      }

      hasValue = input.readBoolean();
      if (hasValue)
      {
         String value = input.readUTF();
         this.hasEmail = true;
         this.email = value;
      }

      hasValue = input.readBoolean();
      if (hasValue)
      {
         String value = input.readUTF();
         this.hasPhone = true;
         this.phone = value;
      }
   }

}
