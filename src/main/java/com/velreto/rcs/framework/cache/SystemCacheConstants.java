/*
 * String keys and key prefixes for the system cache: configuration entries, slot and chute-group
 * electronic-tag mappings, check queues, workstation state, photo and heartbeat endpoints,
 * dimension limits and login records. Names ending in _PREFIX or values ending in an underscore
 * are the leading part of a key, with an id or number appended after them, as the existing notes
 * show. The other values, such as WCS_STATE or HEARTBEAT_URL, are complete keys on their own.
 */
package com.velreto.rcs.framework.cache;

public class SystemCacheConstants {

    public static final String SYSTEM_CONFIG_CACHE_PREFIX = "system_config_";
    /**
     * SLOT_NO_EL_TAG_NO+id EL_TAG_NO
     */
    public static final String SLOT_NO_EL_TAG_ENGINE_NO_CACHE_PREFIX = "slot_no_el_tag_engine_no";

    /**
     * CHUTE_GROUP_NO+id EL_TAG_NO
     */
    public static final String CHUTE_GROUP_NO_EL_TAG_ENGINE_NO_CACHE_PREFIX = "chute_group_no_el_tag_engine_no";

    /**
     * SLOT_NO_EL_TAG_NO+id+slotNo slot_config表id
     */
    public static final String SLOT_NO_EL_TAG_NO_CACHE_PREFIX = "slot_no_el_tag_no_";

    /**
     * CHUTE_NO+id+chute_group_no
     */
    public static final String CHUTE_GROUP_NO_EL_TAG_NO_CACHE_PREFIX = "chute_group_no_el_tag_no_";

    /**
     * 消息队列缓存
     * PARCEL_INDUCTION_CHECK_CACHE_PREFIX_IEO_TASK_NO+ieo_task_no+cache
     * key:ieoTaskNo
     * value:包裹相关信息
     */
    public static final String PARCEL_INDUCTION_CHECK_CACHE_PREFIX = "parcel_induction_check_queue_";

    /**
     * Ends in an underscore like the parcel induction queue prefix, so anything appended stays
     * separated from "queue".
     */
    public static final String GOODS_LOAD_CHECK_CACHE_PREFIX = "goods_load_check_queue_";

    /**
     * Unlike the load queue prefix, this value has no trailing underscore, so anything appended
     * joins "queue" directly.
     */
    public static final String GOODS_UNLOAD_CHECK_CACHE_PREFIX = "goods_unload_check_queue";

    public static final String WARNING_CHECK_CACHE_PREFIX = "warning_check_queue";

    /**
     * 格子转速变量
     */
    public static final String CAROUSEL_SPEED_QUALIFIED = "carousel_speed_qualified";

    /**
     * 工作站相机能否拍照
     */
    public static final String WORKSTATION_CAMERA_QUALIFIED = "workstation_camera_qualified";

    public static final String SORT_CONFIG_CACHE_PREFIX = "sort_config";

    /**
     * Trailing underscore marks this as the front of a per-workstation key rather than a whole
     * key.
     */
    public static final String WORKSTATION_INPUTTING = "workstation_inputting_";

    public static final String PHOTO_URL_PREFIX = "photo_url_prefix";

    public static final String PHOTO_PATH = "photo_path";

    public static final String PHOTO_UPLOAD_URL = "photo_upload_url";

    public static final String HEARTBEAT_URL = "heartbeat_url";

    public static final String TAG_ID_CHUTE_ID_MAP = "tag_id_chute_id_map";

    /**
     * The four dimension-limit keys are plain names with no suffix, so each maps to a single cache
     * entry.
     */
    public static final String WEIGHT_MAX = "weight_max";
    public static final String LENGTH_MAX = "length_max";
    public static final String WIDTH_MAX = "width_max";
    public static final String HEIGHT_MAX = "height_max";
    public static final String WCS_STATE = "wcs_state";

    /**
     * 登录登出缓存前缀
     */
    public static final String LOGIN = "login_";
}
