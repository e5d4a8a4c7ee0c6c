package kd.hrmp.hbos.business.service.his;

import kd.hr.hbp.business.history.util.AbstractHistoryEntityFieldValueConverter;

/**
 * Single shared instance. getInstance overwrites the static entity type and main field, so the
 * latest call's values apply to every holder of the instance.
 */
public class HBOSOrgHistoryEntityFieldValueConverter
		extends AbstractHistoryEntityFieldValueConverter {
	private static final HBOSOrgHistoryEntityFieldValueConverter converter = new HBOSOrgHistoryEntityFieldValueConverter();
	private static String entityType;
	private static String mainEntityField;

	private HBOSOrgHistoryEntityFieldValueConverter() {

	}

	public static HBOSOrgHistoryEntityFieldValueConverter getInstance(String entityTypeInput,
			String mainEntityFieldInput) {
		entityType = entityTypeInput;
		mainEntityField = mainEntityFieldInput;
		return converter;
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
