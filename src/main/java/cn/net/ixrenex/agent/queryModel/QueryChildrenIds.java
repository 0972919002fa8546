/*
 * Collects the given tree node ids plus all their descendants, one level at a time. Each round
 * records the current ids and queries rows whose parent column is in those ids. The returned ids
 * not yet seen become the next round's parents. The Dao result is read as a map from child id to
 * parent id, and the loop stops when a level yields no new ids.
 */
package cn.net.ixrenex.agent.queryModel;

import cn.net.ixrenex.dbManager.Dao;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class QueryChildrenIds {
    private final Dao dao;

    public QueryChildrenIds(Dao dao) {
        this.dao = dao;
    }

    /**
     * @param tableName    查询的表名
     * @param parentIds    初始父节点的id集合
     * @param parentColumn 父节点列的名称、如果默认则为parent_id
     * @return 所有子节点包括递归深层级，也包括初始父节点自己
     */
    public List<String> execute(String tableName, List<String> parentIds, String parentColumn) {
        // An empty start list is rejected, and a blank column name falls back to parent_id.
        if (parentIds == null || parentIds.isEmpty()) throw new RuntimeException("查询参数【parentIds】不能为空！");
        if (parentColumn == null || parentColumn.isBlank()) parentColumn = "parent_id";
        // The list is copied because it is cleared and refilled with each level, which would
        // otherwise change the caller's list.
        List<String> parentIdList = new ArrayList<>(parentIds);

        // 定义查询子节点ID的sql模版
        String sqlTemplate = "select id value,%s text from %s where %s in (?)";
        String sql = String.format(sqlTemplate, parentColumn, tableName, parentColumn);
        // 开始递归查询子节点
        List<String> childrenIds = new ArrayList<>();
        do {
            childrenIds.addAll(parentIdList);
            Map<String, Object> ids = dao.queryMapVT(sql, parentIdList);
            if (ids.isEmpty()) {
                break;
            } else {
                List<String> nextParentIds = new ArrayList<>();
                ids.forEach((k, v) -> {
                    // Skipping ids already collected ends the walk on cycles. For example, with A
                    // parent of B and B parent of A, starting from [A] gives [A, B], and the walk
                    // ends when A comes back already seen.
                    if (!childrenIds.contains(k)) nextParentIds.add(k);
                    parentIdList.remove(v.toString());
                });

                if (!parentIdList.isEmpty()) parentIdList.clear();
                parentIdList.addAll(nextParentIds);
            }
        } while (!parentIdList.isEmpty());

        return childrenIds;
    }
}
