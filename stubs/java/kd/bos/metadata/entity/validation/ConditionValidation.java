// Stand-in for the Kingdee Cosmic platform: a business validation by condition (what the validation condition form returns)
package kd.bos.metadata.entity.validation;

import kd.bos.dataentity.entity.LocaleString;

public class ConditionValidation {
	private LocaleString description;
	private boolean enabled;

	public LocaleString getDescription() {
		return description;
	}

	public void setDescription(LocaleString description) {
		this.description = description;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
}
