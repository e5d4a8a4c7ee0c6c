package kd.hrmp.hbos.business.service.his;

import kd.hr.hbp.business.history.util.AbstractHistoryEntityFieldValueConverter;

/**
 * getInstance returns a new instance holding the given entity type and main field, so callers
 * never share them.
 */
public class HBOSOrgHistoryEntityFieldValueConverter
		extends AbstractHistoryEntityFieldValueConverter {
	private final String entityType;
	private final String mainEntityField;

	private HBOSOrgHistoryEntityFieldValueConverter(String entityType, String mainEntityField) {
		this.entityType = entityType;
		this.mainEntityField = mainEntityField;
	}

	public static HBOSOrgHistoryEntityFieldValueConverter getInstance(String entityTypeInput,
			String mainEntityFieldInput) {
		return new HBOSOrgHistoryEntityFieldValueConverter(entityTypeInput, mainEntityFieldInput);
	}

	@Override
	protected String getMainEntityField() {
		return mainEntityField;
	}

	@Override
	protected String getEntityType() {
		return entityType;
	}

}
