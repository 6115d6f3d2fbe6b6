<?xml version="1.0" encoding="UTF-8"?>
<html xmlns="http://www.w3.org/1999/xhtml" xmlns:h="http://java.sun.com/jsf/html" xmlns:f="http://java.sun.com/jsf/core">
<f:view locale="#{userController.user.locale}">
<h:head><title>#{msg.mainTitle}</title></h:head>
<h:body>
    <p>#{userController.user.name} | #{msg.credit}: #{userController.user.zustatekKreditu}
        | #{msg.lastLogin}: #{userController.user.lastLogin}
        | <a href="#{request.contextPath}/faces/settings.xhtml">#{msg.settingsTitle}</a>
        | <a href="#{request.contextPath}/faces/history.xhtml">#{msg.historyTitle}</a></p>
    <form method="post" action="#{request.contextPath}/j_spring_security_logout">
        <input type="hidden" name="#{_csrf.parameterName}" value="#{_csrf.token}"/>
        <input type="submit" value="#{msg.logout}"/>
    </form>
    <h:messages/>

    <h2>#{msg.messagesTitle}</h2>
    <h:form id="messages">
        <input type="hidden" name="#{_csrf.parameterName}" value="#{_csrf.token}"/>
        <h:dataTable id="list" value="#{userDao.getActiveMessages(userController.user)}" var="m">
            <h:column>#{m.showFrom}</h:column>
            <h:column>#{m.messageTypeTxt}</h:column>
            <h:column>#{m.message}</h:column>
            <h:column>
                <h:commandButton id="confirm" value="#{msg.confirm}" rendered="#{m.requiresConfirmation and not m.confirmed}"
                                 action="#{userDao.confirmMessage(userController.user, m.messageId)}"/>
            </h:column>
        </h:dataTable>
    </h:form>

    <h2>#{msg.menuTitle}</h2>
    <form method="get">
        #{msg.date} (yyyy-MM-dd): <input type="text" name="date" value="#{empty param.date ? securityFunction.initialDateIncrement : param.date}"/>
        <input type="submit" value="#{msg.show}"/>
    </form>
    <h:dataTable value="#{menuService.getMenuOnDay(empty param.date ? securityFunction.initialDateIncrement : param.date, userController.user.locale.language, false)}" var="d">
        <h:column>#{d.dish}</h:column>
        <h:column>#{d.menuItem}</h:column>
        <h:column>#{d.servery}</h:column>
    </h:dataTable>

    <h2>#{msg.ordersTitle}</h2>
    <h:form id="order">
        <input type="hidden" name="#{_csrf.parameterName}" value="#{_csrf.token}"/>
        <p>#{msg.date} (yyyy-MM-dd): <input type="text" name="date" value="#{empty param.date ? securityFunction.initialDateIncrement : param.date}"/>
            #{msg.id}: <input type="text" name="id" value="#{param.id}"/></p>
        <p>#{msg.servery}: <input type="text" name="vydejna" value="#{param.vydejna}"/>
            #{msg.rating}: <input type="text" name="rating" value="#{param.rating}"/></p>
        <p>#{msg.byCourse}:
            <h:commandButton id="makeOrder" value="#{msg.makeOrder}">
                <f:setPropertyActionListener target="#{requestScope.result}" value="#{userController.makeOrder(param.date, param.id)}"/>
            </h:commandButton>
            <h:commandButton id="makeAllDayOrder" value="#{msg.makeAllDayOrder}">
                <f:setPropertyActionListener target="#{requestScope.result}" value="#{userController.makeAllDayOrder(param.date, param.id)}"/>
            </h:commandButton>
            <h:commandButton id="getBurza" value="#{msg.getBurza}">
                <f:setPropertyActionListener target="#{requestScope.result}" value="#{userController.getBurza(param.date, param.id, null, param.vydejna)}"/>
            </h:commandButton></p>
        <p>#{msg.byOrder}:
            <h:commandButton id="deleteOrder" value="#{msg.deleteOrder}">
                <f:setPropertyActionListener target="#{requestScope.result}" value="#{userController.deleteOrder(param.date, param.id)}"/>
            </h:commandButton>
            <h:commandButton id="plusOrder" value="+1">
                <f:setPropertyActionListener target="#{requestScope.result}" value="#{userController.plusOrder(param.date, param.id)}"/>
            </h:commandButton>
            <h:commandButton id="minusOrder" value="-1">
                <f:setPropertyActionListener target="#{requestScope.result}" value="#{userController.minusOrder(param.date, param.id)}"/>
            </h:commandButton>
            <h:commandButton id="plusBurza" value="#{msg.plusBurza}">
                <f:setPropertyActionListener target="#{requestScope.result}" value="#{userController.plusBurza(param.date, param.id)}"/>
            </h:commandButton>
            <h:commandButton id="minusBurza" value="#{msg.minusBurza}">
                <f:setPropertyActionListener target="#{requestScope.result}" value="#{userController.minusBurza(param.date, param.id)}"/>
            </h:commandButton>
            <h:commandButton id="changeServery" value="#{msg.changeServery}">
                <f:setPropertyActionListener target="#{requestScope.result}" value="#{userController.changeServery(param.vydejna, param.id)}"/>
            </h:commandButton>
            <h:commandButton id="saveRating" value="#{msg.saveRating}">
                <f:setPropertyActionListener target="#{requestScope.result}" value="#{userController.saveRating(param.id, param.rating)}"/>
            </h:commandButton></p>
        <p>#{msg.result}: #{requestScope.result}</p>
    </h:form>
</h:body>
</f:view>
</html>
