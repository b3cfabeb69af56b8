/*
 * Models a derived parameter as a binary expression: two operands, each either another
 * DefinedParameter or a ParameterValue tied to a graph edge, combined by an Operator. Setting an
 * operand through a setter registers this instance as that operand's listener, so ParameterDeleted
 * can clear the matching side when the operand goes away. calculate reads values already computed
 * into two matrices, one per operand kind, and combines them. toXML and fromXML write and rebuild
 * the definition, with fromXML resolving operands against a graph and a list of parameters loaded
 * before it.
 */
package de.allezo.model;

import de.allezo.gui.draw.DrawableGraphNode;
import de.allezo.model.calculator.AdvMatrix;
import de.allezo.model.graph.Graph;
import de.allezo.model.graph.GraphEdge;

import java.util.ArrayList;

import org.apache.log4j.Logger;
import org.jdom2.Element;

public class DefinedParameter extends Parameter
{
	private static final Logger log = Logger.getLogger(DefinedParameter.class);
	private String name_;
	private Operator operator_;
	private Parameter left_;
	private Parameter right_;
	private String description_;

	public DefinedParameter()
	{
		super(Type.PARAMETER);
		name_ = "Default";
		operator_ = Operator.ADD;
		left_ = null;
		right_ = null;
		description_ = "";
	}

	/**
	 * Copies id, name, description and operator, and takes over the same operand objects rather
	 * than copies of them; since equals compares ids, the copy counts as equal to the source.
	 */
	public DefinedParameter(DefinedParameter other)
	{
		this();

		id_ = other.id_;
		name_ = other.name_;
		operator_ = other.operator_;
		left_ = other.left_;
		right_ = other.right_;
		description_ = other.description_;
	}

	public void setName(String name)
	{
		name_ = name;
	}

	public void setOperator(Operator operator)
	{
		operator_ = operator;
	}

	/**
	 * Moves this listener from the old operand to the new one; other must not be null because
	 * addListener is called on it.
	 */
	public void setLeftParameter(Parameter other)
	{
		if (hasLeftParameter())
			left_.removeListener(this);
		left_ = other;
		left_.addListener(this);
	}

	public void setRightParameter(Parameter other)
	{
		if (hasRightParameter())
			right_.removeListener(this);
		right_ = other;
		right_.addListener(this);
	}

	public void setDescription(String description)
	{
		description_ = description;
	}

	@Override
	public final int getID()
	{
		return id_;
	}

	@Override
	public String getName()
	{
		return name_;
	}

	public Operator getOperator()
	{
		return operator_;
	}

	public boolean hasLeftParameter()
	{
		return (left_ != null);
	}

	public Parameter getLeftParameter()
	{
		return left_;
	}

	public boolean hasRightParameter()
	{
		return (right_ != null);
	}

	public Parameter getRightParameter()
	{
		return right_;
	}

	public String getDescription()
	{
		return description_;
	}

	public void printToConsole()
	{
		String parameterleft = "empty";

		if (hasLeftParameter())
			parameterleft = getLeftParameter().getName();

		String parameterright = "empty";

		if (hasRightParameter())
			parameterright = getRightParameter().getName();

		log.debug("[" + getID() + "]: Name: " + getName() + ",\t LeftParameter: " + parameterleft + ",\t Operator: " + getOperator()
				+ ",\t RightParameter: " + parameterright);
	}

	/**
	 * Clears each operand that is a ParameterValue whose edge is in edges; DefinedParameter
	 * operands are left as they are.
	 */
	public void removeEdgesIfUsed(ArrayList<GraphEdge> edges)
	{
		if (left_ instanceof ParameterValue) {
			ParameterValue pv = (ParameterValue) left_;
			if (edges.contains(pv.getEdge()))
				left_ = null;
		}
		if (right_ instanceof ParameterValue) {
			ParameterValue pv = (ParameterValue) right_;
			if (edges.contains(pv.getEdge()))
				right_ = null;
		}
	}

	@Override
	public String toString()
	{
		return name_;
	}

	/**
	 * Equality rests on the id alone, so name, operator and operands play no part;
	 * parameters.indexOf in calculate depends on this.
	 */
	@Override
	public boolean equals(Object other)
	{
		if (other instanceof DefinedParameter) {
			return id_ == ((DefinedParameter) other).getID();
		}
		return false;
	}

	/**
	 * Left is checked first, so when both sides hold the same parameter only the left one is
	 * cleared; a parameter matching neither side trips the assertion when assertions are enabled.
	 */
	@Override
	public void ParameterDeleted(Parameter parameter)
	{
		if (parameter.equals(left_))
			left_ = null;
		else if (parameter.equals(right_))
			right_ = null;
		else
			assert false;
	}

	public boolean valid()
	{
		return left_ != null && right_ != null;
	}

	public String getTextualRepresentation()
	{
		if (!valid())
			return "Invalid parameter definition.";
		return left_.getName() + " " + operator_.toString() + " " + right_.getName();
	}

	/**
	 * Returns 0 when an operand is unset or a DefinedParameter operand is not in the model's list.
	 * A DefinedParameter operand reads row indexOf(df), column 0 of calculatedParams, so its value
	 * must already be stored there; any other operand is treated as a ParameterValue and reads
	 * dirEff at the from and to node indices of its edge.
	 */
	public double calculate(Model model, AdvMatrix calculatedParams, AdvMatrix dirEff)
	{
		if (!valid())
			return 0.;

		ArrayList<DefinedParameter> parameters = model.getDefinedParameters();

		double leftValue = 0.0;
		if (left_ instanceof DefinedParameter) {
			DefinedParameter df = ((DefinedParameter) left_);
			int index = parameters.indexOf(df);
			if (index == -1)
				return 0.;
			leftValue = calculatedParams.get(index, 0);
		} else {
			ParameterValue pv = ((ParameterValue) left_);
			int nodeIndexFrom = model.getGraph().getNodeIndex(pv.getEdge().getFrom());
			int nodeIndexTo = model.getGraph().getNodeIndex(pv.getEdge().getTo());
			leftValue = dirEff.get(nodeIndexFrom, nodeIndexTo);
		}

		double rightValue = 0.0;
		if (right_ instanceof DefinedParameter) {
			DefinedParameter df = ((DefinedParameter) right_);
			int index = parameters.indexOf(df);
			if (index == -1)
				return 0.;
			rightValue = calculatedParams.get(index, 0);
		} else {
			ParameterValue pv = ((ParameterValue) right_);
			int nodeIndexFrom = model.getGraph().getNodeIndex(pv.getEdge().getFrom());
			int nodeIndexTo = model.getGraph().getNodeIndex(pv.getEdge().getTo());
			rightValue = dirEff.get(nodeIndexFrom, nodeIndexTo);
		}

		// calculate the value of this parameter
		switch (operator_) {
		case ADD:
			return leftValue + rightValue;
		case SUBTRACT:
			return leftValue - rightValue;
		case MULTIPLY:
			return leftValue * rightValue;
		// Every operator other than the three above divides; with doubles a zero right value
		// yields an infinity or NaN instead of an exception. For left 6 and right 3 the four cases
		// give 9, 3, 18 and 2.
		default:
			return leftValue / rightValue;
		}
	}

	/**
	 * Null operands are written as an empty left or right attribute. A ParameterValue operand is
	 * stored by the names of its edge's end nodes, a DefinedParameter by its id. The type
	 * attribute is spelled lefttype on one side and rightType on the other, matching what fromXML
	 * reads.
	 */
	public Element toXML()
	{
		Element element = new Element("parameter");

		element.setAttribute("id", String.valueOf(id_));
		element.setAttribute("name", name_);
		element.setAttribute("description", description_);
		element.setAttribute("operator", operator_.toString());
		if (left_ == null)
			element.setAttribute("left", "");
		else {
			element.setAttribute("lefttype", left_.getType().name());
			if (left_ instanceof ParameterValue) {
				ParameterValue v = (ParameterValue) left_;
				element.setAttribute("fromLeft", v.getEdge().getFrom().getName());
				element.setAttribute("toLeft", v.getEdge().getTo().getName());
			} else
				element.setAttribute("left", String.valueOf(left_.getID()));
		}
		if (right_ == null)
			element.setAttribute("right", "");
		else {
			element.setAttribute("rightType", right_.getType().name());
			if (right_ instanceof ParameterValue) {
				ParameterValue v = (ParameterValue) right_;
				element.setAttribute("fromRight", v.getEdge().getFrom().getName());
				element.setAttribute("toRight", v.getEdge().getTo().getName());
			} else
				element.setAttribute("right", String.valueOf(right_.getID()));
		}

		return element;
	}

	/**
	 * Fields are set directly, bypassing the setters, so no listeners are registered here. A
	 * referenced DefinedParameter is found only if it is already in parameterList, and an edge
	 * only if the named source node has an outgoing edge to a node with the named target;
	 * otherwise the operand stays null. When several entries match, the last one wins.
	 */
	public static DefinedParameter fromXML(Element element, Graph graph, ArrayList<DefinedParameter> parameterList)
	{
		DefinedParameter parameter = new DefinedParameter();

		parameter.id_ = Integer.parseInt(element.getAttributeValue("id"));
		parameter.name_ = element.getAttributeValue("name");
		parameter.description_ = element.getAttributeValue("description");
		parameter.operator_ = Operator.fromString(element.getAttributeValue("operator"));

		String left = element.getAttributeValue("left");
		String right = element.getAttributeValue("right");

		// An empty left attribute means no operand; a ParameterValue operand has no left attribute
		// at all, so left is null here and the else branch reads the type instead.
		if (left != null && left.equals(""))
			parameter.left_ = null;
		else {
			Type leftType = Parameter.Type.valueOf(element.getAttributeValue("lefttype"));
			if (leftType.equals(Parameter.Type.PARAMETER)) {
				for (DefinedParameter p : parameterList) {
					if (p.getID() == Integer.parseInt(left))
						parameter.left_ = p;
				}
			} else {
				String leftFrom = element.getAttributeValue("fromLeft");
				String leftTo = element.getAttributeValue("toLeft");

				DrawableGraphNode fromNode = graph.getNodeWithName(leftFrom).getDrawable();
				for (GraphEdge e : fromNode.getNode().getOutgoingEdges()) {
					if (e.getTo().getName().equals(leftTo))
						parameter.left_ = new ParameterValue(e);
				}
			}
		}
		if (right != null && right.equals(""))
			parameter.right_ = null;
		else {
			Type rightType = Parameter.Type.valueOf(element.getAttributeValue("rightType"));
			if (rightType.equals(Parameter.Type.PARAMETER)) {
				for (DefinedParameter p : parameterList) {
					if (p.getID() == Integer.parseInt(right))
						parameter.right_ = p;
				}
			} else {
				String rightFrom = element.getAttributeValue("fromRight");
				String rightTo = element.getAttributeValue("toRight");

				DrawableGraphNode fromNode = graph.getNodeWithName(rightFrom).getDrawable();
				for (GraphEdge e : fromNode.getNode().getOutgoingEdges()) {
					if (e.getTo().getName().equals(rightTo))
						parameter.right_ = new ParameterValue(e);
				}
			}
		}

		return parameter;
	}
}
