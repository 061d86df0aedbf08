/*
 * Maps a member tree entity name to a new query object that reads that tree; names without their
 * own query fall back to a generic one keyed by the entity name.
 */
package kd.fi.bcm.common.cache.strategy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 按成员树实体选取成员树的读取方式
 */
public class MemberQueryStrategy {

    private MemberQueryStrategy() {
    }

    /**
     * @param entityName 成员树实体
     * @param dimNum     维度编码；自定义维度按它只读该维度的成员，为空时读全部自定义维度
     */
    public static IMemberQuery getStrategy(String entityName, String dimNum) {
        // A string switch throws NullPointerException on a null entityName, and every call returns
        // a new instance.
        switch (entityName) {
            case "bcm_entitymembertree":
                return new EntityMemberQuery();
            case "bcm_accountmembertree":
                return new AccountMemberQuery();
            case "bcm_icmembertree":
                return new IcMemberQuery();
            case "bcm_processmembertree":
                return new ProcessMemberQuery();
            case "bcm_audittrialmembertree":
                return new AudittrialMemberQuery();
            case "bcm_rulemembertree":
                return new RuleMemberQuery();
            case "bcm_mycompanymembertree":
                return new MyEntityMemberQuery();
            case "bcm_structofextend":
                return new ExtendsMemberQuery();
            case "bcm_definedpropertyvalue":
                return new PropertyMemberQuery();
            case "bcm_userdefinedmembertree":
                // Only this branch passes dimNum on; every other branch ignores it.
                return new UserDefinedMemberQuery(dimNum);
            default:
                // Any unlisted entity, such as "bcm_changetypemembertree", gets the generic query
                // and keeps its name.
                return new CommonMemberQuery(entityName);
        }
    }

    /**
     * 没有额外属性的成员树（财年、期间、情景、币别、变动类型等）
     */
    static class CommonMemberQuery extends AbstractMemberQuery {

        private final String entityName;

        CommonMemberQuery(String entityName) {
            this.entityName = entityName;
        }

        @Override
        public String getEntityName() {
            return entityName;
        }

        /**
         * Change-type members carry their change way (read when adjustments are converted) and
         * their balance direction (read when adjustments are balance-checked).
         */
        @Override
        protected List<String> getProperties() {
            // For the change-type tree this returns a new mutable list of two extra properties;
            // every other entity gets the parent's default list.
            return "bcm_changetypemembertree".equals(entityName)
                    ? new ArrayList<>(Arrays.asList("changeway", "baldirection")) : super.getProperties();
        }

        @Override
        protected String orderBy() {
            // Rows are sorted by level first, then by dseq within a level.
            return "level,dseq";
        }
    }
}
