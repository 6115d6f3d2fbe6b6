<?xml version="1.0" encoding="UTF-8"?>
<!-- Stránka pro telefon (sem posílá CanteenSuccessHandler): tytéž úkony jako main.jsp, bez úprav. -->
<ui:composition xmlns="http://www.w3.org/1999/xhtml" xmlns:ui="http://java.sun.com/jsf/facelets" template="/main.jsp"/>
