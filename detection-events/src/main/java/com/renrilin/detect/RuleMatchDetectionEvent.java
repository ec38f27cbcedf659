/*
 * Describes a file that matched a rule, adding the rule name to the common event fields. The
 * builder forces the RULE_MATCH type and validates on build. newEvent copies the event with
 * another file list through the same builder, so each copy is checked again. validateSubclass
 * requires a rule name and allows either no file list or a non-empty list of RULE_MATCH files.
 */
package com.renrilin.detect;

import com.google.common.base.Preconditions;
import com.google.gson.annotations.Since;

import java.util.List;

/**
 * An event describing a file that matched a YARA rule.
 */
public class RuleMatchDetectionEvent extends DetectionEvent {

    /** Fully qualified name of the matching rule */
    @Since(1.0) private final String ruleName;

    private RuleMatchDetectionEvent(Builder builder) {
        super(builder);
        this.ruleName = builder.ruleName;
    }

    @Override
    public DetectionEvent newEvent(List<DetectionFile> filesParam) {
        // The copy gets the common fields and a copy of filesParam from populate, and build
        // validates it; an empty filesParam throws IllegalArgumentException.
        RuleMatchDetectionEvent.Builder builder = new RuleMatchDetectionEvent.Builder();
        super.populate(builder, filesParam);
        // The rule name is carried over through matchingRuleName, the builder's setter for it.
        builder.matchingRuleName(this.getRuleName());
        return builder.build();
    }

    public String getRuleName() {
        return ruleName;
    }

    public static class Builder
            extends
                DetectionEvent.Builder<RuleMatchDetectionEvent.Builder, RuleMatchDetectionEvent> {
        private String ruleName;

        public RuleMatchDetectionEvent.Builder matchingRuleName(String ruleName) {
            this.ruleName = ruleName;
            return getThis();
        }

        @Override
        protected RuleMatchDetectionEvent.Builder getThis() {
            return this;
        }

        @Override
        public RuleMatchDetectionEvent build() {
            // The event type is always forced, overwriting any type set earlier on the builder.
            eventType(DetectionEventType.RULE_MATCH);
            RuleMatchDetectionEvent event = new RuleMatchDetectionEvent(this);
            event.validate();
            return event;
        }
    }

    @Override
    protected void validateSubclass() {
        Preconditions.checkArgument(getEventType() == DetectionEventType.RULE_MATCH);
        // Only a null name is rejected; any non-null name passes.
        Preconditions.checkArgument(ruleName != null, "ruleName is null");
        // A null files list is allowed; a present list must be non-empty and hold only rule matches.
        if (getFiles() != null) {
            Preconditions.checkArgument(getNumFiles() > 0, "files is empty");
            for (DetectionFile file : getFiles()) {
                // A file of another type throws IllegalArgumentException; a null entry throws
                // NullPointerException when its type is read.
                Preconditions.checkArgument(file.getFileEventType() == FileEventType.RULE_MATCH);
                file.validate();
            }
        }
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        // Mixes the rule name into the common hash as 31 * super hash + name hash, with 0 for a
        // null name.
        result = prime * result + ((ruleName == null) ? 0 : ruleName.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // super.equals has already rejected null and other classes, so obj.getClass() below cannot
        // throw and the cast holds.
        if (!super.equals(obj)) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        RuleMatchDetectionEvent other = (RuleMatchDetectionEvent)obj;
        if (ruleName == null) {
            if (other.ruleName != null) {
                return false;
            }
        } else if (!ruleName.equals(other.ruleName)) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "RuleMatchDetectionEvent [ruleName=" + ruleName + ", "
                + super.toString() + "]";
    }
}
