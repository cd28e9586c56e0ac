package store

/**
 * 图片存储；ReplyDialogActivity 只用到它的类型
 */
class ImageStore
