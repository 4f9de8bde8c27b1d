<?xml version="1.0" encoding="UTF-8"?>
<!-- Reassign object stores report: the program appends the ReassignObjectStoresStatus element. -->
