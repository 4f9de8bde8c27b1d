/*
 * Status accumulates what happens during one deployment operation: success, warning and failure
 * counts, start and end times, a status value, a user-facing result message, and a list of engine
 * exceptions paired with the object that raised them. The caller updates the counters while the
 * operation runs and brackets it with startMeasuringElapsedTime and stopMeasuringElapsedTime. It
 * then calls logCompletionMessage once. That call may raise a plain success to "with errors" or
 * "with warnings" based on the counts, builds a localized message if none was set beforehand, and
 * logs it at a level that matches the result.
 */
package com.fentanix.deployment.common.operations.base;

import com.fentanix.api.core.IndependentObject;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.apiimpl.util.BaseLogger;
import com.fentanix.deployment.common.IEnums;
import com.fentanix.deployment.common.Messages;
import com.fentanix.deployment.common.Util;
import com.fentanix.deployment.engine.IDeploymentOpXML;

import java.util.Date;
import java.util.Vector;

import org.eclipse.osgi.util.NLS;

/**
 * Maintains status of a deployment operation.
 */

public class Status {
	
	// <CE Exception Code>
	private Vector<ContentEngineRuntimeException> ceExceptions = new Vector<ContentEngineRuntimeException>();
	
	/**
	 * Entries are appended in arrival order and nothing in this class removes them; Vector makes
	 * the add synchronized.
	 */
	public void addContentEngineRuntimeException(
			ContentEngineRuntimeException ceException) {
		this.ceExceptions.add(ceException);
	}
	
	/**
	 * Returns the live Vector rather than a copy, so a caller that modifies it changes this
	 * status's record.
	 */
	public Vector<ContentEngineRuntimeException> getContentEngineRuntimeExceptions() {
		return this.ceExceptions;
	}
	
	/**
	 * Holds one recorded engine exception together with the object it concerns and the time the
	 * record was created.
	 */
	public static class ContentEngineRuntimeException {
		private IndependentObject io;
		private EngineRuntimeException ere;
		private Date date;
		
		public ContentEngineRuntimeException(EngineRuntimeException ere,
				IndependentObject io) {
			// The timestamp is taken when the record is built, which may be later than when the
			// exception was thrown.
			this.date = new Date();
			this.ere = ere;
			this.io = io;
		}

		public IndependentObject getIndependentObject() {
			return this.io;
		}

		public EngineRuntimeException getEngineRuntimeException() {
			return this.ere;
		}

		public Date getDate() {
			return this.date;
		}
	}
	// </CE Exception Code>
	

	private int successCount = 0, warningCount = 0, failCount = 0;
	/**
	 * getElapsedTime is meaningful only after start and then stop; if only start was called,
	 * endTime is still zero and the difference is negative.
	 */
	private long startTime = 0, endTime = 0;
	/**
	 * An empty or null message tells logCompletionMessage to build one from templates; any other
	 * value is logged as it stands.
	 */
	private String opMessage = ""; // message to tell user result of operation.
	/**
	 * The run starts as successful; it changes only through setOpStatus or when
	 * logCompletionMessage receives an exception.
	 */
	private IEnums.OpStatus opStatus = IEnums.OpStatus.COMPLETED_SUCCESSFULLY;

	private DeploymentOp op;
	/**
	 * The operation type selects the count-based adjustments and message templates, and its
	 * toString text fills the templates when no caller text is given.
	 */
	private IEnums.InternalOpType internalOpType;

	// Constructor.
	Status(IEnums.InternalOpType p_internalOpType, DeploymentOp p_op) {
		internalOpType = p_internalOpType;
		op = p_op;
	}

	// returns operation status values.
	public IEnums.OpStatus getOpStatus() {
		return opStatus;
	}

	// set operation status.
	public void setOpStatus(IEnums.OpStatus status) {
		opStatus = status;
	}

	// returns a message to tell user result of the operation.
	public String getOpMessage() {
		return opMessage;
	}

	// set message to tell user result of the operation.
	public void setOpMessage(String newMessage) {
		opMessage = newMessage;
	}

	public int getFailCount() {
		return failCount;
	}

	public void setFailCount(int newCount) {
		failCount = newCount;
	}

	public void incrementFailCount() {
		failCount++;
	}

	public int getWarningCount() {
		return warningCount;
	}

	public void setWarningCount(int newCount) {
		warningCount = newCount;
	}

	public void incrementWarningCount() {
		warningCount++;
	}

	public int getSuccessCount() {
		return successCount;
	}

	public void setSuccessCount(int newCount) {
		successCount = newCount;
	}

	public void incrementSuccessCount() {
		successCount++;
	}

	/**
	 * No lower bound is enforced, so the count can go below zero.
	 */
	public void decrementSuccessCount() {
		successCount--;
	}

	/**
	 * Calls the single-step increment once per item; zero or a negative value leaves the count
	 * unchanged.
	 */
	public void incrementSuccessCount(int items) {
		for (int i = 0; i < items; i++) {
			this.incrementSuccessCount();
		}
	}

	public long getElapsedTime() {
		return endTime - startTime;
	}

	public void startMeasuringElapsedTime() {
		startTime = System.currentTimeMillis();
	}

	public void stopMeasuringElapsedTime() {
		endTime = System.currentTimeMillis();
	}

	// Display results
	public void logCompletionMessage(String initialSuccessText,
			String initialFailureText, Exception e, BaseLogger logger) {
		// Starts empty; only the branch that matches the resolved status fills it with a template.
		String msg = "";
		Object[] args = null;

		// if an exception was thrown assume that things failed and set
		// opStatus accordingly.
		if (e != null) {
			// A passed exception forces FAILED and stores it in the field, overriding any status
			// set earlier.
			this.setOpStatus(IEnums.OpStatus.FAILED);
		}

		// The adjustments below change only this local copy, so the field keeps
		// COMPLETED_SUCCESSFULLY and getOpStatus does not report the adjusted value.
		IEnums.OpStatus opStatus = this.getOpStatus();
		// Failures win over warnings: with 2 failures and 5 warnings the result is
		// COMPLETED_WITH_ERRORS. With both counts at zero it stays successful.
		if (internalOpType == IEnums.InternalOpType.VALIDATE_FOR_IMPORT
				|| internalOpType == IEnums.InternalOpType.IMPORT) {
			if (opStatus == IEnums.OpStatus.COMPLETED_SUCCESSFULLY) {
				if (this.getFailCount() > 0) {
					opStatus = IEnums.OpStatus.COMPLETED_WITH_ERRORS;
				} else if (this.getWarningCount() > 0) {
					opStatus = IEnums.OpStatus.COMPLETED_WITH_WARNINGS;
				}
			}
		}
		
		// CONVERT_DATA gets the same count-based adjustment as import and validation; other
		// operation types keep the stored status unchanged.
		if (internalOpType == IEnums.InternalOpType.CONVERT_DATA) {
			if (opStatus == IEnums.OpStatus.COMPLETED_SUCCESSFULLY) {
				if (this.getFailCount() > 0) {
					opStatus = IEnums.OpStatus.COMPLETED_WITH_ERRORS;
				} else if (this.getWarningCount() > 0) {
					opStatus = IEnums.OpStatus.COMPLETED_WITH_WARNINGS;
				}
			}
		}

		switch (opStatus) {
		case COMPLETED_SUCCESSFULLY:
			// The message is built only when the caller has not already set one.
			if (opMessage == null || opMessage.equals("")) {
				int successCount = this.getSuccessCount();
				if (initialSuccessText != null
						&& !(initialSuccessText.equals(""))) {

					// For an XML conversion operation the caller's text becomes the message as is,
					// with no success count bound into it.
					if (internalOpType == IEnums.InternalOpType.CONVERT_DATA && op instanceof IDeploymentOpXML) {
						this.opMessage = initialSuccessText;
					}
					else if (internalOpType == IEnums.InternalOpType.CONVERT_DATA) {
						msg = Messages.Executor_44;
						this.opMessage = NLS.bind(msg, initialSuccessText,
								this.getSuccessCount());
					} else {
						msg = Messages.Executor_43;
						this.opMessage = NLS.bind(msg, initialSuccessText,
								this.getSuccessCount());
					}
				} else {
					// In this branch the failure count is zero, because any failure would already
					// have changed the status to errors. Adding it therefore leaves the validated
					// total equal to the success count.
					if (internalOpType == IEnums.InternalOpType.VALIDATE_FOR_IMPORT)
						successCount += this.getFailCount();
					msg = Messages.Executor_42;
					this.opMessage = NLS.bind(msg, internalOpType.toString(),
							successCount);
				}
			}
			logger.info(opMessage);
			break;
		case COMPLETED_WITH_WARNINGS:
			if (opMessage == null || opMessage.equals("")) {
				if (initialSuccessText != null
						&& !initialSuccessText.equals("")) {
					// Validation and the other operation types use different templates. Both get
					// the same four arguments: the text, the total processed (successes plus
					// failures), the successes and the warnings.
					msg = (internalOpType == IEnums.InternalOpType.VALIDATE_FOR_IMPORT) ? Messages.Executor_49
							: Messages.Executor_49_1;
					args = new Object[] { initialSuccessText,
							this.getSuccessCount() + this.getFailCount(),
							this.getSuccessCount(), this.getWarningCount() };
				} else {
					msg = (internalOpType == IEnums.InternalOpType.VALIDATE_FOR_IMPORT) ? Messages.Executor_48
							: Messages.Executor_48_1;
					args = new Object[] { internalOpType.toString(),
							this.getSuccessCount() + this.getFailCount(),
							this.getSuccessCount(), this.getWarningCount() };
				}
				this.opMessage = NLS.bind(msg, args);
			}
			logger.warn(opMessage);
			break;
		case COMPLETED_WITH_ERRORS:
			// The arguments are the text, the total, the successes and the failures. For example,
			// 6 successes and 2 failures bind 8, 6 and 2.
			if (opMessage == null || opMessage.equals("")) {
				if (initialFailureText != null
						&& !initialFailureText.equals("")) {
					msg = Messages.Executor_47;
					args = new Object[] { initialFailureText,
							this.getSuccessCount() + this.getFailCount(),
							this.getSuccessCount(), this.getFailCount() };
				} else {
					msg = Messages.Executor_46;
					args = new Object[] { internalOpType.toString(),
							this.getSuccessCount() + this.getFailCount(),
							this.getSuccessCount(), this.getFailCount() };
				}
				this.opMessage = NLS.bind(msg, args);
			}
			logger.warn(opMessage);
			break;
		// A cancellation uses the failure text and the same four arguments as the error case.
		case CANCELLED_BY_USER:
			if (opMessage == null || opMessage.equals("")) {
				if (initialFailureText != null
						&& !initialFailureText.equals("")) {
					msg = Messages.Executor_52;
					args = new Object[] { initialFailureText,
							this.getSuccessCount() + this.getFailCount(),
							this.getSuccessCount(), this.getFailCount() };

				} else {
					msg = Messages.Executor_51;
					args = new Object[] { internalOpType.toString(),
							this.getSuccessCount() + this.getFailCount(),
							this.getSuccessCount(), this.getFailCount() };
				}

				this.opMessage = NLS.bind(msg, args);
			}
			logger.warn(opMessage);
			break;
		case FAILED:
			if (opMessage == null || opMessage.equals("")) {
				if (initialFailureText != null
						&& !initialFailureText.equals("")) {
					msg = Messages.Executor_56;
					args = new Object[] { initialFailureText,
							this.getSuccessCount() + this.getFailCount(),
							this.getSuccessCount(), this.getFailCount() };
				} else {
					msg = Messages.Executor_55;
					args = new Object[] { internalOpType.toString(),
							this.getSuccessCount() + this.getFailCount(),
							this.getSuccessCount(), this.getFailCount() };
				}
				this.opMessage = NLS.bind(msg, args);
			}
			logger.error(opMessage);
			// The exception text is appended after the summary has been logged. The stored message
			// therefore holds both parts separated by a blank line, and the log gets them as two
			// separate entries.
			if (e != null) {
				String exceptionMessage = Util.getTextFromException(e);
				this.opMessage += "\n\n" + exceptionMessage;
				logger.error(exceptionMessage);
			}
			break;
		// Any other status logs nothing and leaves the message unchanged.
		default:
			break;
		}
	}
}
