/*
 * Provides the variable scope of one macro call. Local variables live in a table owned by this
 * context. Global variables, key updates and schema queries are forwarded to the wrapped context,
 * which must implement ScriptingSupport or the casts throw ClassCastException. getVariableValue
 * checks locals first and then globals, so a parameter hides a global of the same name.
 */
package com.obdelio.xml.xed;

import com.obdelio.util.IdentityLinearHashtable;
import com.obdelio.xml.doc.XNode;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.xpath.DelegateExprContext;
import com.obdelio.xml.xpath.EvalException;
import com.obdelio.xml.xpath.ExprContext;
import com.obdelio.xml.xpath.Variant;

final class MacroExprContext 
   extends DelegateExprContext
   implements ScriptingSupport
{
   /**
    * Keys are compared by identity, so a lookup finds a binding only through the same Name
    * instance that was stored, as obtained by MacroCmd through Name.get.
    */
   private final IdentityLinearHashtable<Name, Variant> localVariables = 
      new IdentityLinearHashtable<Name, Variant>();
      
   public MacroExprContext(ExprContext context)
   {
      super(context);
   }

   /**
    * A null value removes the binding rather than storing null, so null stays the single 'unbound'
    * answer used by getVariableValue.
    */
   public Variant setLocalVariable(Name name, Variant value)
   {
      if (value == null)
         return this.localVariables.remove(name);
      else
         return this.localVariables.put(name, value);
   }

   /**
    * Only this call's own bindings are seen; locals of an enclosing macro call in origContext are
    * not consulted, and node is ignored.
    */
   public Variant getLocalVariable(Name name, XNode node)
   {
      return this.localVariables.get(name);
   }

   public Variant setGlobalVariable(Name name, Variant value)
   {
      return ((ScriptingSupport) this.origContext).setGlobalVariable(name, value);
   }

   public Variant getGlobalVariable(Name name, XNode node)
      throws EvalException
   {
      return ((ScriptingSupport) this.origContext).getGlobalVariable(name, node);
   }

   public Variant getVariableValue(Name name, XNode node)
      throws EvalException
   {
      Variant value = this.localVariables.get(name);

      if (value == null)
      {
         value = getGlobalVariable(name, node);
      }

      return value;
   }

   public void updateKey(Name name, String key, XNode node)
   {
         ((ScriptingSupport) this.origContext).updateKey(name, key, node);
   }

   public void deleteKey(Name name, String key)
   {
         ((ScriptingSupport) this.origContext).deleteKey(name, key);
   }
   
   public boolean isChildElement(Name parent, Name child)
   {
         return ((ScriptingSupport) this.origContext).isChildElement(parent, child);
   }

   public boolean mayContainText(Name name)
   {
         return ((ScriptingSupport) this.origContext).mayContainText(name);
   }
}
