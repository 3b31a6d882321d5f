/*
 * Describes removing a run of lines from an unordered paged topic by start index and count, with
 * the operation type fixed to REMOVE. Neither value is checked; PagedUnorderedUpdateFactoryImpl
 * passes (index, 1) for a single line and (0, -1) for removeAll.
 */
package com.dortaria.diffusion.content.update;

/**
 * An unordered 'remove' content change to a {@link PagedUpdate}
 * 
 * @see PagedUpdate
 * 
 */
public final class PagedUpdateUnorderedRemoveOperation extends PagedUpdateOperation {

    private final int theIndex;

    private final int theNumber;

    public PagedUpdateUnorderedRemoveOperation(int index, int number) {
        super(OperationType.REMOVE);

        theIndex = index;

        theNumber = number;
    }

    public int getIndex() {
        return theIndex;
    }

    public int getNumber() {
        return theNumber;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        // Both ints feed the hash after the superclass hash, matching equals, which compares the
        // same two fields after super.equals.
        result = prime * result + theIndex;
        result = prime * result + theNumber;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (!super.equals(obj)) {
            return false;
        }

        if (getClass() != obj.getClass()) {
            return false;
        }

        PagedUpdateUnorderedRemoveOperation other = (PagedUpdateUnorderedRemoveOperation) obj;

        if (theIndex != other.theIndex) {
            return false;
        }
        if (theNumber != other.theNumber) {
            return false;
        }

        return true;
    }

    @Override
    public String toString() {
        // For remove(3, 1) the text is the type's string followed by "(3,1)".
        return new StringBuilder(getType().toString()).append("(").append(theIndex).append(",").append(theNumber)
            .append(")").toString();
    }

}
