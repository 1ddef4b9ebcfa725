package com.dorvotro.models.couch;

import java.util.Map;

/**
 * Logical 'user' model for a top-level document in the CouchDB database.
 */
public abstract class AbstractTopLevelUserInfoModel extends AbstractUserInfoModel {
    /**
     * Shares the parent's copy rules: only unknown properties are copied here.
     */
    protected AbstractTopLevelUserInfoModel(AbstractTopLevelUserInfoModel copy) {
        super(copy);
    }

    protected AbstractTopLevelUserInfoModel() {
    }

    protected AbstractTopLevelUserInfoModel(Map<String,Object> properties) {
        super(properties);
    }

    /**
     * Id of the top-level document backing this model.
     */
    public abstract String getDocumentId();
}
