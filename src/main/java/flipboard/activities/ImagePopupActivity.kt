package flipboard.activities

val imageUrlKey = "extra_image_url"
val sourceUrlKey = "extra_source_url"
val imageRectKey = "extra_image_rect"
val backgroundColorKey = "extra_background_color"
val requestCode = 33
