/*
 * Describes one step by its intent and by accessors that each return one kind of command, or the
 * array given by getSeq. Every accessor but getIntent has a default that returns null, and
 * hasTakeScreenshot defaults to false, so an implementation overrides only what its step carries.
 * A caller finds the command a step holds by checking the accessors for a non-null result.
 */
package io.selrito.lang;

import io.selrito.lang.command.AssertAbsentCommand;
import io.selrito.lang.command.AssertFalseCommand;
import io.selrito.lang.command.AssertPresentCommand;
import io.selrito.lang.command.AssertTrueCommand;
import io.selrito.lang.command.AttributeCommand;
import io.selrito.lang.command.CallCommand;
import io.selrito.lang.command.ClearCommand;
import io.selrito.lang.command.ClickCommand;
import io.selrito.lang.command.Command;
import io.selrito.lang.command.ExecuteScriptCommand;
import io.selrito.lang.command.ExtCommand;
import io.selrito.lang.command.FailureCommand;
import io.selrito.lang.command.GetCommand;
import io.selrito.lang.command.MessageCommand;
import io.selrito.lang.command.SendKeysCommand;
import io.selrito.lang.command.SetMaskedVariableCommand;
import io.selrito.lang.command.SetVariableCommand;
import io.selrito.lang.command.SleepCommand;
import io.selrito.lang.command.SuccessCommand;
import io.selrito.lang.command.SwitchToFrameCommand;
import io.selrito.lang.command.TagCommand;
import io.selrito.lang.command.WaitForCommand;
import io.selrito.lang.command.WaitForNotCommand;

import javax.annotation.Nullable;

/**
 * A step with an intent and either a sequence of commands or single commands; unset ones are null.
 */
public interface AtomicStep extends Step {

	/**
	 * The only abstract method and the only one not marked nullable, so every implementation must
	 * supply an intent.
	 */
	String getIntent();

	/**
	 * The one accessor that returns several commands; its element type is the marker Command, so a
	 * reader must test each element's class.
	 */
	@Nullable
	default Command[] getSeq() {
		return null;
	}

	@Nullable
	default SetVariableCommand getSetVariableCommand() {
		return null;
	}

	/**
	 * A step that sets a masked variable overrides this accessor rather than
	 * getSetVariableCommand; the two command types are separate classes with the same fields.
	 */
	@Nullable
	default SetMaskedVariableCommand getSetMaskedVariableCommand() {
		return null;
	}

	@Nullable
	default CallCommand getCallCommand() {
		return null;
	}

	@Nullable
	default GetCommand getGetCommand() {
		return null;
	}

	@Nullable
	default ClearCommand getClearCommand() {
		return null;
	}

	@Nullable
	default SendKeysCommand getSendKeysCommand() {
		return null;
	}

	@Nullable
	default ExecuteScriptCommand getExecuteScriptCommand() {
		return null;
	}

	@Nullable
	default ClickCommand getClickCommand() {
		return null;
	}

	@Nullable
	default SwitchToFrameCommand getSwitchToFrameCommand() {
		return null;
	}

	@Nullable
	default SleepCommand getSleepCommand() {
		return null;
	}

	@Nullable
	default WaitForCommand getWaitForCommand() {
		return null;
	}

	@Nullable
	default WaitForNotCommand getWaitForNotCommand() {
		return null;
	}

	@Nullable
	default AssertPresentCommand getAssertPresentCommand() {
		return null;
	}

	@Nullable
	default AssertAbsentCommand getAssertAbsentCommand() {
		return null;
	}

	@Nullable
	default AssertTrueCommand getAssertTrueCommand() {
		return null;
	}

	@Nullable
	default AssertFalseCommand getAssertFalseCommand() {
		return null;
	}

	@Nullable
	default FailureCommand getFailureCommand() {
		return null;
	}

	@Nullable
	default SuccessCommand getSuccessCommand() {
		return null;
	}

	@Nullable
	default MessageCommand getMessageCommand() {
		return null;
	}

	@Nullable
	default TagCommand getTagCommand() {
		return null;
	}

	@Nullable
	default AttributeCommand getAttributeCommand() {
		return null;
	}

	@Nullable
	default ExtCommand getExtCommand() {
		return null;
	}

	/**
	 * Unlike the command accessors this returns a flag, so a step without a screenshot needs no
	 * override.
	 */
	default boolean hasTakeScreenshot() {
		return false;
	}
}
