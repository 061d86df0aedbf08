/*
 * Declares the permission queries that callers run against dimension members. There are
 * whole-collection checks that return a boolean, matchers that return the subset of given member
 * ids or numbers in a permission state, and builders that return a QFilter over a named member
 * field. Most methods take a dimension id plus an entity name to locate the members. The
 * single-member checks near the end take only the dimension id and one member id.
 */
package kd.fi.bcm.business.permission.perm;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.orm.query.QFilter;

public interface PermissionService {
   /**
    * 全部无权限
    */
   boolean isAllNoPerm(Long dimId, String entityName, Collection<Long> memberIds);

   /**
    * 全部有只读权限
    */
   boolean isAllReadPerm(Long dimId, String entityName, Collection<Long> memberIds);

   /**
    * 全部有写权限
    */
   boolean isAllWritePerm(Long dimId, String entityName, Collection<Long> memberIds);

   /**
    * 全部有只读或写权限
    */
   boolean isAllReadOrWritePerm(Long dimId, String entityName, Collection<Long> memberIds);

   /**
    * 全部无或只读权限
    */
   boolean isAllNoOrReadPerm(Long dimId, String entityName, Collection<Long> memberIds);

   /**
    * 匹配无权限的成员
    */
   Set<Long> matchNoPermMembers(Long dimId, String entityName, Collection<Long> memberIds);

   /**
    * 匹配只读权限的成员
    */
   Set<Long> matchReadPermMembers(Long dimId, String entityName, Collection<Long> memberIds);

   /**
    * 匹配可写权限的成员
    */
   Set<Long> matchWritePermMembers(Long dimId, String entityName, Collection<Long> memberIds);

   /**
    * 匹配可读写权限的成员
    */
   Set<Long> matchReadOrWritePermMembers(Long dimId, String entityName, Collection<Long> memberIds);

   /**
    * 匹配无或只读权限的成员
    */
   Set<Long> matchNoOrReadPermMembers(Long dimId, String entityName, Collection<Long> memberIds);

   /**
    * 获取无权限的QFilter
    */
   QFilter getNoPermFilter(Long dimId, String entityName, String memberFieldName);

   /**
    * 获取只读权限QFilter
    */
   QFilter getReadPermFilter(Long dimId, String entityName, String memberFieldName);

   /**
    * 获取可写权限的QFilter
    */
   QFilter getWritePermFilter(Long dimId, String entityName, String memberFieldName);

   /**
    * 获取可读或可写权限的QFilter
    */
   QFilter getReadOrWritePermFilter(Long dimId, String entityName, String memberFieldName);

   /**
    * 通过明细成员id获取有权限的QFilter(包括父节点)
    */
   QFilter getHasPermFilterIncludeIds(Long dimId, String entityName, Set<Long> memberIds);

   /**
    * 获取无或只读权限的QFilter
    */
   QFilter getNoOrReadPermFilter(Long dimId, String entityName, String memberFieldName);

   /**
    * 根据成员编码匹配无权限的成员编码
    */
   Set<String> matchNoPermMembersByNum(Long dimId, String entityName, Collection<String> memberNumbers);

   /**
    * 根据成员编码匹配只读权限的成员编码
    */
   Set<String> matchReadPermMembersByNum(Long dimId, String entityName, Collection<String> memberNumbers);

   /**
    * 根据成员编码匹配可写权限的成员编码
    */
   Set<String> matchWritePermMembersByNum(Long dimId, String entityName, Collection<String> memberNumbers);

   /**
    * 根据成员编码匹配可读写权限的成员编码
    */
   Set<String> matchReadOrWritePermMembersByNum(Long dimId, String entityName, Collection<String> memberNumbers);

   /**
    * 根据成员编码匹配无或只读权限的成员编码
    */
   Set<String> matchNoOrReadPermMembersByNum(Long dimId, String entityName, Collection<String> memberNumbers);

   /**
    * Scoped by dimension only, with no entity name or member list, so it answers for the dimension
    * as a whole.
    */
   boolean existsNoPermMember(Long dimId);

   /**
    * Takes no arguments, so its answer cannot depend on a dimension or member.
    */
   boolean isAdmin();

   /**
    * These five single-member checks mirror the collection-based checks above but take one member
    * id and no entity name.
    */
   boolean hasWritePerm(Long dimId, Long memberId);

   boolean hasReadPerm(Long dimId, Long memberId);

   boolean hasNoPerm(Long dimId, Long memberId);

   boolean hasNoOrReadPerm(Long dimId, Long memberId);

   boolean hasWriteOrReadPerm(Long dimId, Long memberId);

   PermPackageList getDimPermSet(Long dimId);

   /**
    * The caller supplies the dimension-to-member-list map to check against rather than the method
    * loading it; note it is a plain map, not the PermPackageList that getDimPermSet returns.
    */
   boolean memberCanShow(Long dimId, Long memberId, Map<Long, List<Long>> dimPermSet);
}
