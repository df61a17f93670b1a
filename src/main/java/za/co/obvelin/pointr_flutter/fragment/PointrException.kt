package za.co.obvelin.pointr_flutter.fragment

// Define a custom exception class
class PointrException(val code: String, message: String?) : Exception(message)
