/*
 * Stores sixteen optional OptionalTextState sections, three header values that are always present,
 * five optional strings, several booleans, two lists of SavedMessageState and an optional footer,
 * and converts them to and from a fixed binary layout through Externalizable. writeExternal and
 * readExternal go through the fields in the same fixed order. Each optional item is a presence
 * boolean, followed by its body only when that boolean is true. Each list is an int count followed
 * by that many entries. The two methods define a single format, so adding, removing or moving a
 * field means changing both at the same point.
 */
package app.chat;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;

public final class MessageEntry implements Externalizable
{

	/**
	 * Each sectionX is paired with the hasSectionX flag after it. writeExternal checks the flag,
	 * not the reference, so the flag may be true only while the section is non-null.
	 */
	OptionalTextState sectionOne = null;
	private boolean hasSectionOne;
	OptionalTextState sectionTwo = null;
	private boolean hasSectionTwo;
	OptionalTextState sectionThree = null;
	private boolean hasSectionThree;
	OptionalTextState sectionFour = null;
	private boolean hasSectionFour;

	OptionalTextState sectionFive = null;
	private boolean hasSectionFive;
	OptionalTextState sectionSix = null;
	private boolean hasSectionSix;
	OptionalTextState sectionSeven = null;
	private boolean hasSectionSeven;
	OptionalTextState sectionEight = null;
	private boolean hasSectionEight;

	OptionalTextState sectionNine = null;
	private boolean hasSectionNine;
	OptionalTextState sectionTen = null;
	private boolean hasSectionTen;
	private OptionalTextState sectionEleven = null;
	private boolean hasSectionEleven;
	OptionalTextState sectionTwelve = null;

	private boolean hasSectionTwelve;
	private OptionalTextState sectionThirteen = null;
	private boolean hasSectionThirteen;
	private OptionalTextState sectionFourteen = null;
	private boolean hasSectionFourteen;

	private OptionalTextState sectionFifteen = null;
	private boolean hasSectionFifteen;
	private OptionalTextState sectionSixteen = null;
	private boolean hasSectionSixteen;
	/**
	 * title, itemCount and subtitle are written with no presence flag, so they are always in the
	 * stream. writeUTF needs a non-null string of at most 65535 encoded bytes, and these strings
	 * start as empty strings rather than null.
	 */
	private String title = "";

	/**
	 * titleSet, countSet, subtitleSet and the flagSet markers are set only by readExternal and are
	 * never written. They record that a value was read from a stream.
	 */
	private boolean titleSet;
	int itemCount = 0;
	private boolean countSet;
	String subtitle = "";

	private boolean subtitleSet;
	/**
	 * Each noteX is written only when its hasNoteX flag is true. When the flag is false, the
	 * string is left out of the stream even if it is not empty.
	 */
	private String noteA = "";
	private boolean hasNoteA;
	private String noteB = "";
	private boolean hasNoteB;
	String noteC = "";
	boolean hasNoteC;

	String noteD = "";
	private boolean hasNoteD;
	String noteE = "";
	private boolean hasNoteE;
	boolean isFlagged = false;
	private boolean flagSetA;
	
	/**
	 * Raw lists whose elements must be SavedMessageState. writeExternal casts each element, so any
	 * other element type throws ClassCastException while writing.
	 */
	ArrayList entriesA = new ArrayList();

	ArrayList entriesB = new ArrayList();

	private boolean flagB = false;
	private boolean flagSetB;
	/**
	 * hasFooter controls whether footer is written, in the same way the note flags control their
	 * strings.
	 */
	boolean hasFooter;
	
	String footer = "";
	private boolean flagC = false;
	private boolean flagSetC;
	private boolean flagD = false;
	private boolean flagSetD;

	/**
	 * Externalizable deserialization creates the object through this public no-argument
	 * constructor before calling readExternal, so the constructor must stay public.
	 */
	public MessageEntry()
	{
	}

	/**
	 * Example: an entry with only sectionTwo set and no notes, footer or list entries writes
	 * false, then true and sectionTwo's body, then fourteen false values. Next come title,
	 * itemCount and subtitle, five false values, isFlagged, two zero counts, flagB, false for the
	 * footer, and finally flagC and flagD.
	 */
	@Override
	public final void writeExternal(ObjectOutput objectOutput) throws IOException
	{
		objectOutput.writeBoolean(hasSectionOne);
		if (hasSectionOne)
		{
			this.sectionOne.writeExternal(objectOutput);
		}

		objectOutput.writeBoolean(hasSectionTwo);
		if (hasSectionTwo)
		{
			this.sectionTwo.writeExternal(objectOutput);
		}

		objectOutput.writeBoolean(hasSectionThree);
		if (hasSectionThree)
		{
			this.sectionThree.writeExternal(objectOutput);
		}

		objectOutput.writeBoolean(hasSectionFour);
		if (hasSectionFour)
		{
			this.sectionFour.writeExternal(objectOutput);
		}

		objectOutput.writeBoolean(hasSectionFive);
		if (hasSectionFive)
		{
			this.sectionFive.writeExternal(objectOutput);
		}

		objectOutput.writeBoolean(hasSectionSix);
		if (hasSectionSix)
		{
			this.sectionSix.writeExternal(objectOutput);
		}

		objectOutput.writeBoolean(hasSectionSeven);
		if (hasSectionSeven)
		{
			this.sectionSeven.writeExternal(objectOutput);
		}

		objectOutput.writeBoolean(hasSectionEight);
		if (hasSectionEight)
		{
			this.sectionEight.writeExternal(objectOutput);
		}

		objectOutput.writeBoolean(hasSectionNine);
		if (hasSectionNine)
		{
			this.sectionNine.writeExternal(objectOutput);
		}

		objectOutput.writeBoolean(hasSectionTen);
		if (hasSectionTen)
		{
			this.sectionTen.writeExternal(objectOutput);
		}

		objectOutput.writeBoolean(hasSectionEleven);
		if (hasSectionEleven)
		{
			this.sectionEleven.writeExternal(objectOutput);
		}

		objectOutput.writeBoolean(hasSectionTwelve);
		if (hasSectionTwelve)
		{
			this.sectionTwelve.writeExternal(objectOutput);
		}

		objectOutput.writeBoolean(hasSectionThirteen);
		if (hasSectionThirteen)
		{
			this.sectionThirteen.writeExternal(objectOutput);
		}

		objectOutput.writeBoolean(hasSectionFourteen);
		if (hasSectionFourteen)
		{
			this.sectionFourteen.writeExternal(objectOutput);
		}

		objectOutput.writeBoolean(hasSectionFifteen);
		if (hasSectionFifteen)
		{
			this.sectionFifteen.writeExternal(objectOutput);
		}

		objectOutput.writeBoolean(hasSectionSixteen);
		if (hasSectionSixteen)
		{
			this.sectionSixteen.writeExternal(objectOutput);
		}

		// These three values are unconditional, so readExternal reads them without a preceding
		// boolean.
		objectOutput.writeUTF(this.title);
		objectOutput.writeInt(this.itemCount);
		objectOutput.writeUTF(this.subtitle);

		objectOutput.writeBoolean(hasNoteA);
		if (hasNoteA)
		{
			objectOutput.writeUTF(this.noteA);
		}

		objectOutput.writeBoolean(hasNoteB);
		if (hasNoteB)
		{
			objectOutput.writeUTF(this.noteB);
		}

		objectOutput.writeBoolean(hasNoteC);
		if (hasNoteC)
		{
			objectOutput.writeUTF(this.noteC);
		}

		objectOutput.writeBoolean(hasNoteD);
		if (hasNoteD)
		{
			objectOutput.writeUTF(this.noteD);
		}

		objectOutput.writeBoolean(hasNoteE);
		if (hasNoteE)
		{
			objectOutput.writeUTF(this.noteE);
		}

		objectOutput.writeBoolean(isFlagged);

		// Each list is written as its size followed by its entries in list order. The reader uses
		// the count to know where the next field starts.
		int size = entriesA.size();
		objectOutput.writeInt(size);
		for (int i = 0; i < size; i++)
		{
			((SavedMessageState) entriesA.get(i)).writeExternal(objectOutput);
		}
		size = entriesB.size();
		objectOutput.writeInt(size);
		for (int i = 0; i < size; i++)
		{
			((SavedMessageState) entriesB.get(i)).writeExternal(objectOutput);
		}

		objectOutput.writeBoolean(flagB);
		
		objectOutput.writeBoolean(hasFooter);
		if (hasFooter)
		{
			objectOutput.writeUTF(footer);
		}
		objectOutput.writeBoolean(flagC);
		objectOutput.writeBoolean(flagD);
	}

	/**
	 * Reads the exact sequence that writeExternal produces. A stream with a different layout puts
	 * every later read out of step instead of failing at the first difference. Presence flags are
	 * only ever set to true here and never cleared, so this method expects a freshly constructed
	 * instance.
	 */
	@Override
	public final void readExternal(ObjectInput objectInput) throws IOException
	{
		OptionalTextState section = null;

		if (objectInput.readBoolean())
		{
			// A new OptionalTextState is created for each present section, so no two fields share
			// an object through the reused local variable.
			section = new OptionalTextState();
			section.readExternal(objectInput);
			this.hasSectionOne = true;
			this.sectionOne = section;
		}

		if (objectInput.readBoolean())
		{
			section = new OptionalTextState();
			section.readExternal(objectInput);
			this.hasSectionTwo = true;
			this.sectionTwo = section;
		}

		if (objectInput.readBoolean())
		{
			section = new OptionalTextState();
			section.readExternal(objectInput);
			this.hasSectionThree = true;
			this.sectionThree = section;
		}

		if (objectInput.readBoolean())
		{
			section = new OptionalTextState();
			section.readExternal(objectInput);
			this.hasSectionFour = true;
			this.sectionFour = section;
		}

		if (objectInput.readBoolean())
		{
			section = new OptionalTextState();
			section.readExternal(objectInput);
			this.hasSectionFive = true;
			this.sectionFive = section;
		}

		if (objectInput.readBoolean())
		{
			section = new OptionalTextState();
			section.readExternal(objectInput);
			this.hasSectionSix = true;
			this.sectionSix = section;
		}

		if (objectInput.readBoolean())
		{
			section = new OptionalTextState();
			section.readExternal(objectInput);
			this.hasSectionSeven = true;
			this.sectionSeven = section;
		}

		if (objectInput.readBoolean())
		{
			section = new OptionalTextState();
			section.readExternal(objectInput);
			this.hasSectionEight = true;
			this.sectionEight = section;
		}

		if (objectInput.readBoolean())
		{
			section = new OptionalTextState();
			section.readExternal(objectInput);
			this.hasSectionNine = true;
			this.sectionNine = section;
		}

		if (objectInput.readBoolean())
		{
			section = new OptionalTextState();
			section.readExternal(objectInput);
			this.hasSectionTen = true;
			this.sectionTen = section;
		}

		if (objectInput.readBoolean())
		{
			section = new OptionalTextState();
			section.readExternal(objectInput);
			this.hasSectionEleven = true;
			this.sectionEleven = section;
		}

		if (objectInput.readBoolean())
		{
			section = new OptionalTextState();
			section.readExternal(objectInput);
			this.hasSectionTwelve = true;
			this.sectionTwelve = section;
		}

		if (objectInput.readBoolean())
		{
			section = new OptionalTextState();
			section.readExternal(objectInput);
			this.hasSectionThirteen = true;
			this.sectionThirteen = section;
		}

		if (objectInput.readBoolean())
		{
			section = new OptionalTextState();
			section.readExternal(objectInput);
			this.hasSectionFourteen = true;
			this.sectionFourteen = section;
		}

		if (objectInput.readBoolean())
		{
			section = new OptionalTextState();
			section.readExternal(objectInput);
			this.hasSectionFifteen = true;
			this.sectionFifteen = section;
		}

		if (objectInput.readBoolean())
		{
			section = new OptionalTextState();
			section.readExternal(objectInput);
			this.hasSectionSixteen = true;
			this.sectionSixteen = section;
		}

		this.title = objectInput.readUTF();
		this.titleSet = true;
		this.itemCount = objectInput.readInt();
		this.countSet = true;
		this.subtitle = objectInput.readUTF();
		this.subtitleSet = true;

		if (objectInput.readBoolean())
		{
			String note = objectInput.readUTF();
			this.hasNoteA = true;
			this.noteA = note;
		}

		if (objectInput.readBoolean())
		{
			String note = objectInput.readUTF();
			this.hasNoteB = true;
			this.noteB = note;
		}

		if (objectInput.readBoolean())
		{
			String note = objectInput.readUTF();
			this.hasNoteC = true;
			this.noteC = note;
		}

		if (objectInput.readBoolean())
		{
			String note = objectInput.readUTF();
			this.hasNoteD = true;
			this.noteD = note;
		}

		if (objectInput.readBoolean())
		{
			String note = objectInput.readUTF();
			this.hasNoteE = true;
			this.noteE = note;
		}

		
		this.isFlagged = objectInput.readBoolean();
		this.flagSetA = true;
		
		// Entries are added to the existing lists rather than replacing them. A count of zero or
		// less skips the loop and leaves the list unchanged.
		int fourthLimit = objectInput.readInt();
		SavedMessageState entry = null;
		for (int i = 0; i < fourthLimit; i++)
		{
			entry = new SavedMessageState();
			entry.readExternal(objectInput);
			this.entriesA.add(entry);
		}
		fourthLimit = objectInput.readInt();
		for (int i = 0; i < fourthLimit; i++)
		{
			entry = new SavedMessageState();
			entry.readExternal(objectInput);
			this.entriesB.add(entry);
		}
		
		this.flagB = objectInput.readBoolean();
		this.flagSetB = true;
		
		if (objectInput.readBoolean())
		{
			String footer = objectInput.readUTF();
			this.hasFooter = true;
			this.footer = footer;
		}
		// flagC and flagD are the last two values in the format, each a single boolean with no
		// presence flag.
		this.flagC = objectInput.readBoolean();
		this.flagSetC = true;
		this.flagD = objectInput.readBoolean();
		this.flagSetD = true;		
	}
}
