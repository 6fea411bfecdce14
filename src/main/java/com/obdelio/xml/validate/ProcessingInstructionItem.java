package com.obdelio.xml.validate;

/**
 * A ProcessingInstructionItem represents a processing instruction.
 */
public final class ProcessingInstructionItem implements Item {
    /**
     * The shared ProcessingInstructionItem.
     */
    public static final ProcessingInstructionItem INSTANCE =
	new ProcessingInstructionItem();
}
